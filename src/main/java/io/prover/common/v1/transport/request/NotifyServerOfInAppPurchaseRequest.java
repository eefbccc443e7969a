/*
 * Reports a Google Play billing purchase to "balance/purchase/inapp/purchasing", sending the
 * product id, purchase token, session key and app package name. The Purchase is kept so that parse
 * can attach it to the ServerInAppPurchaseResponce, and getPurchase exposes it to callers.
 * isResponseOk replaces the base check: a reply is accepted only with HTTP 200 and a JSON body in
 * which success or pending is true.
 */
package io.prover.common.v1.transport.request;

import com.android.billingclient.api.Purchase;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.responce.ServerInAppPurchaseResponce;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyServerOfInAppPurchaseRequest extends ProverRequest<ServerInAppPurchaseResponce> {
    private final Purchase purchase;

    public NotifyServerOfInAppPurchaseRequest(
        OkHttpClient client, Purchase purchase, Session session,
        INetworkRequestListener<ServerInAppPurchaseResponce> listener
    ) {
        super(
            client,
            "balance/purchase/inapp/purchasing", listener
        );
        this.purchase = purchase;

        parameters
            .add("platform", "android")
            .add("item_id", purchase.getSku())
            .add("purchasing_id", purchase.getPurchaseToken())
            .add("purchasing_session_key", session.sessionKey)
            .add("package_name", ProverApplication.getAppPackageName());
    }

    @Override
    protected boolean isResponseOk(String responseBody, int responseCode) {
        if (responseCode != 200) {
            return false;
        }
        boolean success;
        boolean pending;
        // Both keys must be readable by getBoolean. A missing key or an unreadable value throws,
        // and the reply counts as failed, so a body holding only "success": true is rejected.
        try {
            JSONObject result = new JSONObject(responseBody);
            success = result.getBoolean("success");
            pending = result.getBoolean("pending");
        } catch (JSONException e) {
            return false;
        }
        // This is a non-short-circuit OR, but both values are already read, so the result equals
        // that of ||. For example, success false and pending true gives true, so a pending
        // purchase passes.
        return success | pending;
    }

    @Override
    protected ServerInAppPurchaseResponce parse(String responseBody, int responseCode)
        throws IOException, JSONException
    {
        return new ServerInAppPurchaseResponce(purchase, new JSONObject(responseBody));
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
