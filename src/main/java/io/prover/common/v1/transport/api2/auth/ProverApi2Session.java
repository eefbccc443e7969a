/*
 * A session built from an authentication reply's "data" object, whose access token is the session
 * key, with a refresh token and an ISO-8601 expiry instant.
 */
package io.prover.common.v1.transport.api2.auth;

import io.prover.common.transport.base.Session;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;

public class ProverApi2Session extends Session {
    private final String refreshToken;

    private final Instant expires;
    private final long expiresMillis;

    public ProverApi2Session(JSONObject raw) throws JSONException {
        super(raw.getJSONObject("data").getString("accessToken"));

        JSONObject data = raw.getJSONObject("data");

        // Instant.parse takes ISO-8601 instant text such as "2000-01-01T00:00:00Z". Malformed text
        // throws a threeten parse exception, which the constructor does not declare.
        expires = Instant.parse(data.getString("expires"));
        refreshToken = data.getString("refreshToken");

        expiresMillis = expires.toEpochMilli();
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public boolean expired() {
        // Strictly less than: at exactly the expiry millisecond the session still counts as valid.
        return expiresMillis < System.currentTimeMillis();
    }

    @Override
    public long expireTime() {
        return expiresMillis;
    }
}
