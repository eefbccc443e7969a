/*
 * Builds a call to the "referral_program/bonuses_list" endpoint for referral bonuses inside an
 * optional time window, then parses the reply into a ReferalBonusesList. The constructor turns its
 * arguments into request parameters. The parse step passes the same window into the result, so the
 * result can tell whether this page is the head of the list.
 */
package io.prover.common.v1.transport.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.IReferralBonusesList;
import io.prover.common.v1.transport.referral.responce.ReferalBonusesList;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReferalBonusesListRequest extends ProverRequest<IReferralBonusesList> {

    private final long timeStart;
    private final long timeEnd;

    public GetReferalBonusesListRequest(OkHttpClient httpClient, Session session, long timeStart, long timeEnd,
                                        int limit, INetworkRequestListener<IReferralBonusesList> listener) {
        super(httpClient, "referral_program/bonuses_list", listener);

        this.timeStart = timeStart;
        this.timeEnd = timeEnd;

        parameters.add("session_key", session.sessionKey);

        // Times come in as milliseconds and are sent as whole seconds: 1500000123456 becomes
        // "1500000123". A bound of zero or less is left out of the request.
        if(timeStart > 0) {
            parameters.add("datetime_begin", Long.toString(timeStart/1000L));
        }
        if(timeEnd > 0) {
            parameters.add("datetime_end", Long.toString(timeEnd/1000L));
        }
        if(limit > 0) {
            parameters.add("limit", Integer.toString(limit));
        }

        // Every request asks for the newest bonuses first, whatever window or limit was given.
        parameters.add("latestFirst", "true");
    }

    @Override
    protected ReferalBonusesList parse(String body, int statusCode) throws JSONException {
        // The request's own bounds are handed on, because isListHead depends on them rather than
        // on anything in the response.
        return new ReferalBonusesList(new JSONObject(body), timeStart, timeEnd);
    }
}
