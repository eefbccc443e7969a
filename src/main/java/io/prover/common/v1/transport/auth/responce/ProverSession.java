/*
 * Session built from the server's JSON reply, with a lifetime taken from the server's start and
 * expiry times.
 */
package io.prover.common.v1.transport.auth.responce;

import io.prover.common.transport.base.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class ProverSession extends Session {
    /**
     * Set when the object is built, so expiry counts from parse time on the device clock; only the
     * difference of the server's times is used, so an offset between the two clocks does not shift
     * it.
     */
    public final long startTimeMs = System.currentTimeMillis();

    public final long serverSessionStartTimeS;
    public final long serverSessionExpireTimeS;
    public final long lifeTimeMs;

    /**
     * Example: current_datetime 1000 and expiration_datetime 1060 give 60 * 1000 - 1000 = 59000
     * ms.
     */
    public ProverSession(JSONObject json) throws JSONException {
        super(json.getString("session_key"));

        serverSessionStartTimeS = json.getLong("current_datetime");
        serverSessionExpireTimeS = json.getLong("expiration_datetime");
        // One second is subtracted, so the session counts as expired slightly early
        lifeTimeMs = (serverSessionExpireTimeS - serverSessionStartTimeS) * 1000 - 1000;
    }

    @Override
    public boolean expired() {
        return System.currentTimeMillis() > expireTime();
    }

    @Override
    public long expireTime() {
        return startTimeMs + lifeTimeMs;
    }
}
