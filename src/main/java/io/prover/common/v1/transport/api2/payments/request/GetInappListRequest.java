/*
 * Fetches the purchasable products for the Android platform with a session-bound GET. It turns
 * each entry of the reply's "data" array into a ProverInAppSkuInfo and hands back a read-only
 * list.
 */
package io.prover.common.v1.transport.api2.payments.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.payments.response.ProverInAppSkuInfo;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInappListRequest extends ProverApi2Request<List<IProverInAppSkuInfo>> {

    public GetInappListRequest(OkHttpClient client, Session session, INetworkRequestListener<List<IProverInAppSkuInfo>> listener) {
        // The platform filter is fixed in the query string, so this request never asks for other
        // platforms.
        super(client, session, RequestType.Get, "/payments/Payments/Products?Platform=android", listener);
    }

    @Override
    protected List<IProverInAppSkuInfo> parse(String body, int code) throws IOException, JSONException {
        // The body must be an object with a "data" array, or JSONException is thrown; items keep
        // the server's order.
        JSONArray arr = new JSONObject(body).getJSONArray("data");
        List<IProverInAppSkuInfo> skuInfos = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++)
            skuInfos.add(new ProverInAppSkuInfo(arr.getJSONObject(i)));
        // The list cannot be modified, so callers must copy it before changing it; an empty array
        // gives an empty list.
        return Collections.unmodifiableList(skuInfos);
    }
}
