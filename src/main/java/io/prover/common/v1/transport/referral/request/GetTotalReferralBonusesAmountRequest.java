/*
 * Requests from "referral_program/bonuses_amount" the total referral bonus earned between two
 * times. It parses the "amount" field into a Coins value.
 */
package io.prover.common.v1.transport.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.util.JSONObjectHelper;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.Coins;

import java.io.IOException;
import java.math.BigInteger;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTotalReferralBonusesAmountRequest extends ProverRequest<Coins> {

    public final long timeStart;
    public final long timeEnd;

    public GetTotalReferralBonusesAmountRequest(OkHttpClient httpClient, Session session, long timeStart, long timeEnd, INetworkRequestListener<Coins> listener) {
        super(httpClient, "referral_program/bonuses_amount", listener);
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;

        parameters.add("session_key", session.sessionKey);

        // Both bounds are always sent, even when zero, converted from milliseconds to seconds:
        // 86400000 becomes "86400".
        parameters.add("datetime_begin", Long.toString(timeStart/1000L));
        parameters.add("datetime_end", Long.toString(timeEnd/1000L));
    }

    @Override
    protected Coins parse(String body, int statusCode) throws IOException, JSONException {
        JSONObjectHelper json = new JSONObjectHelper(new JSONObject(body));
        BigInteger amount = json.getUnsignedBigInteger("amount", true);

        // Scale 6 matches the one ReferalBonus uses for each bonus, so totals and single bonuses
        // compare on the same footing.
        return new Coins(amount, 6);
    }

}
