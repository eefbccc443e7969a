/*
 * Base for the backend form requests. It fixes the base URL, names the shared form arguments and
 * maps an OrderType to the server's type string. From the JSON body it decides whether a response
 * succeeded and which ServerException describes a failure.
 */
package io.prover.common.v1.transport;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.FormRequest;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.exception.ServerException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProverRequest<Result> extends FormRequest<Result> {

    protected static final String ARG_NONCE = "nonce";
    protected static final String ARG_TYPE = "type";
    protected static final String ARG_OFFER_ID = "offer_id";
    protected static final String ARG_PUBLIC_KEY = "public_key";
    protected static final String ARG_SIGNATURE = "signature";
    protected static final String ARG_LOGIN = "login";
    protected static final String ARG_PASSWORD = "password";
    protected static final String ARG_SESSION_KEY = "session_key";

    public ProverRequest(OkHttpClient mClient, String path, INetworkRequestListener<Result> requestListener) {
        super(mClient, "https://production-dev.backend.example/", path, requestListener);
    }

    /**
     * Narrows the return type so that calls can chain on ProverRequest.
     */
    @Override
    public ProverRequest<Result> execute() {
        super.execute();
        return this;
    }

    /**
     * Any type not listed throws a RuntimeException.
     */
    protected static String offerTypeString(OrderType type) {
        switch (type) {
            case FileHash:
                return "swype/hash";
            case QrCode:
                return "qr";
            case SwypeFull:
                return "swype-full";
            case SwypeFast:
                return "swype-fast";
            case SwypeServerDefault:
                return "swype";
            case HashNoSwype:
                return "no-swype";
            default:
                throw new RuntimeException("Not implemented for: " + type.name());
        }
    }

    /**
     * Needs HTTP 200 and a JSON body. A non-null success field decides; otherwise error must exist
     * and be empty. E.g. {"error":""} passes and {"error":"bad"} fails, while a body with neither
     * key, or one that is not JSON, fails through JSONException.
     */
    @Override
    protected boolean isResponseOk(String body, int responseCode) {
        if (responseCode != 200) return false;
        try {
            JSONObject obj = new JSONObject(body);
            if (!obj.isNull("success")) {
                return obj.getBoolean("success");
            }
            String error = obj.getString("error");
            return error.length() == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Builds the exception from error and the optional error_more, which is null when absent. If
     * the body is not JSON or lacks error, the raw body goes into the exception.
     */
    @Override
    protected Exception parseException(String body, int responseCode) {
        try {
            JSONObject obj = new JSONObject(body);
            String error = obj.getString("error");
            String error_more = obj.optString("error_more", null);
            return new ServerException(responseCode, error, error_more);
        } catch (JSONException e) {
            return new ServerException(responseCode, body);
        }
    }

}
