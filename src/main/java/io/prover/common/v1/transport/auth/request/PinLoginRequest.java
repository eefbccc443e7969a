/*
 * Logs in by PIN without sending the PIN itself: the digits are joined, a fresh nonce comes from
 * KeySecurityManager, and the public key, the nonce and a signature over public key + nonce + PIN
 * are posted; the reply becomes a ProverSession.
 */
package io.prover.common.v1.transport.auth.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.util.KeySecurityManager;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.auth.responce.ProverSession;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PinLoginRequest extends ProverRequest<Session> {
    public PinLoginRequest(OkHttpClient client, int[] pinCode, KeySecurityManager secManager, INetworkRequestListener<Session> listener) {
        super(client, "account/pincode_auth", listener);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pinCode.length; i++) {
            builder.append(pinCode[i]);
        }
        // Digits join as decimal text, so {4, 2, 0, 7} gives "4207"; the PIN enters only the
        // signed string.
        String pin = builder.toString();
        String nonce = secManager.nextNonce();
        String pubKey = secManager.getPublicKeyEncoded();
        // Reordering pubKey, nonce and pin changes the signed text and so the signature.
        String sign = secManager.sign(pubKey + nonce + pin);

        parameters
                .add("public_key", pubKey)
                .add("nonce", nonce)
                .add("signature", sign);
    }

    @Override
    protected Session parse(String body, int code) throws JSONException {
        return new ProverSession(new JSONObject(body));
    }
}
