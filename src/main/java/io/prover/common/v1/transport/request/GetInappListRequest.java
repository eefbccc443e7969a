/*
 * Asks the "balance/purchase/inapp/list" endpoint for the in-app products offered on the android
 * platform, and turns the reply into a list of product descriptions. No session key is sent. parse
 * reads the "data" array from the top-level JSON object and wraps each element in a
 * ProverInAppSkuInfo, keeping the server's order.
 */
package io.prover.common.v1.transport.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;
import io.prover.common.v1.transport.responce.ProverInAppSkuInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInappListRequest extends ProverRequest<List<IProverInAppSkuInfo>> {
    public GetInappListRequest(OkHttpClient client, INetworkRequestListener<List<IProverInAppSkuInfo>> listener) {
        super(client, "balance/purchase/inapp/list", listener);
        parameters.add("platform", "android");
    }

    @Override
    protected List<IProverInAppSkuInfo> parse(final String responseBody, int responseCode)
            throws IOException, JSONException {
        final JSONObject response = new JSONObject(responseBody);

        List<IProverInAppSkuInfo> result = new ArrayList<>();
        // getJSONArray throws JSONException if "data" is missing or is not an array. An empty
        // array gives an empty list, not null.
        JSONArray array = response.getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            result.add(new ProverInAppSkuInfo(array.getJSONObject(i)));
        }

        return result;
    }
}
