/*
 * Fetches from "referral_program/referrals" the users referred by a given user. It pairs the
 * parsed list with that user in a ReferralUserList. The user's code is the only identifier sent
 * with the session key.
 */
package io.prover.common.v1.transport.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.v1.transport.model.ReferralUserList;
import io.prover.common.v1.transport.referral.responce.ReferralUser;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReferralsRequest extends ProverRequest<ReferralUserList> {

    public final String code;
    /**
     * No email is ever sent by this request. The field stays null for every instance.
     */
    public final String email = null;
    private final IReferralUser user;

    public GetReferralsRequest(OkHttpClient httpClient, Session session, IReferralUser user, INetworkRequestListener<ReferralUserList> listener) {
        super(httpClient, "referral_program/referrals", listener);

        // user must be non-null, since its code is read straight away.
        this.code = user.getCode();
        this.user = user;

        parameters.add("session_key", session.sessionKey);
        // A user whose code is null is looked up by session key alone.
        if (code != null) {
            parameters.add("code", user.getCode());
        }
    }

    @Override
    protected ReferralUserList parse(String body, int statusCode) throws IOException, JSONException {
        JSONObject json = new JSONObject(body);
        // The "referrals" array must be present, or a JSONException is thrown. Each entry becomes
        // a ReferralUser with isCurrentUser false.
        List<ReferralUser> referals = ReferralUser.parseReferalsList(json.getJSONArray("referrals"));
        return new ReferralUserList(user, referals);
    }
}
