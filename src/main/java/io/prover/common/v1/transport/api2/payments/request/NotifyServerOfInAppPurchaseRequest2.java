/*
 * Reports a completed store purchase to the server with a session-bound PUT. The constructor sends
 * the purchase token, the platform, the first product id and the app package name as parameters.
 * When the call succeeds, the reply body is ignored and the result is built from the held
 * Purchase. One error status code is mapped to a dedicated exception.
 */
package io.prover.common.v1.transport.api2.payments.request;

import com.android.billingclient.api.Purchase;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.CallToGooglePurchaseVerificationServiceFailedException;
import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyServerOfInAppPurchaseRequest2 extends ProverApi2Request<IServerInAppPurchaseResponce> {
    /**
     * Kept so that the success result and getPurchase can return the same Purchase object that was
     * sent.
     */
    private final Purchase purchase;

    public NotifyServerOfInAppPurchaseRequest2(OkHttpClient client, Session session, Purchase purchase, INetworkRequestListener<IServerInAppPurchaseResponce> listener) {
        super(client, session, RequestType.Put, "/payments/Payments/Purchase", listener);

        this.purchase = purchase;
        addParameter("token", purchase.getPurchaseToken());
        addParameter("platform", "android");
        // Only the first SKU is sent; an empty SKU list would throw IndexOutOfBoundsException
        // here, before the request exists.
        addParameter("productId", purchase.getSkus().get(0));
        addParameter("packageName", ProverApplication.getAppPackageName());
    }

    @Override
    protected IServerInAppPurchaseResponce parse(String body, int code) throws IOException, JSONException {
        // The reply body and code are ignored; any response that reaches parse is reported as a
        // finished, successful purchase.
        return new ServerInAppPurchaseResponce2(purchase);
    }

    @Override
    protected Exception parseException(String body, int code) {
        // Only this one status code gets the dedicated exception; if the body cannot be read as
        // JSON, the catch falls through to the generic handling.
        if (code == CallToGooglePurchaseVerificationServiceFailedException.CODE)
            try {
                return new CallToGooglePurchaseVerificationServiceFailedException(new JSONObject(body), code);
            } catch (Exception ex) {
                // Nothing to do, handle it in superclass
            }
        // Handles every other code, and also the special code when building the dedicated
        // exception failed.
        return super.parseException(body, code);
    }

    public Purchase getPurchase() {
        return purchase;
    }

    /**
     * A fixed result object that reports success and not pending, and holds the purchase that was
     * sent.
     */
    private static class ServerInAppPurchaseResponce2 implements IServerInAppPurchaseResponce {
        private final Purchase purchase;

        public ServerInAppPurchaseResponce2(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public Purchase purchase() {
            return purchase;
        }

        @Override
        public boolean pending() {
            return false;
        }

        @Override
        public boolean success() {
            return true;
        }
    }
}
