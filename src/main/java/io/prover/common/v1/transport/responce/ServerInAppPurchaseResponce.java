/*
 * Pairs a billing-library Purchase with the server's verdict on it, recording whether the server
 * still considers it pending and whether it succeeded.
 */
package io.prover.common.v1.transport.responce;

import com.android.billingclient.api.Purchase;

import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInAppPurchaseResponce implements IServerInAppPurchaseResponce {
    public final Purchase purchase;
    public final boolean pending;
    public final boolean success;

    public ServerInAppPurchaseResponce(Purchase p, JSONObject object) throws JSONException {
        this.purchase = p;
        // Both flags are required: getBoolean throws a JSONException if the key is missing or is
        // not a boolean value.
        this.pending = object.getBoolean("pending");
        this.success = object.getBoolean("success");
    }

    @Override
    public Purchase purchase() {
        return purchase;
    }

    @Override
    public boolean pending() {
        return pending;
    }

    @Override
    public boolean success() {
        return success;
    }
}
