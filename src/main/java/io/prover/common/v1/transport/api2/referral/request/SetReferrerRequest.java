/*
 * Sets the referrer of the session's user with a PUT that carries the referrer's code, email, or
 * both as parameters. On success the reply body is ignored, and parse returns a string chosen when
 * the request was built. On a 404 with a JSON body, the failure becomes a
 * ReferrerNotFoundException.
 */
package io.prover.common.v1.transport.api2.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.ReferrerNotFoundException;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SetReferrerRequest extends ProverApi2Request<String> {

    /**
     * Holds the email if one was given, otherwise the code, otherwise the empty string. For
     * example, code "AB12" with no email gives "AB12".
     */
    private final String referrer;

    public SetReferrerRequest(
        final OkHttpClient httpClient,
        final Session session,
        final String referrerCode,
        final String referrerEmail,
        final INetworkRequestListener<String> listener
    ) {
        super(httpClient, session, RequestType.Put, "/payments/Referrals/SetReferrer", listener);
        String code;
        String email;
        if (referrerCode != null) {
            addParameter("code", referrerCode);
            code = referrerCode;
        } else {
            code = "";
        }
        if (referrerEmail != null) {
            addParameter("email", referrerEmail);
            email = referrerEmail;
        } else {
            email = code;
        }
        this.referrer = email;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected String parse(final String responseBody, final int responseCode) throws IOException, JSONException {
        return referrer;
    }

    @Override
    protected Exception parseException(final String responseBody, final int responseCode) {
        // If a 404 body is not valid JSON, the parse error is dropped and the base class's
        // handling is used instead.
        if (responseCode == 404) {
            try {
                return new ReferrerNotFoundException(new JSONObject(responseBody), responseCode);
            } catch (JSONException ignored) {
            }
        }
        return super.parseException(responseBody, responseCode);
    }
}
