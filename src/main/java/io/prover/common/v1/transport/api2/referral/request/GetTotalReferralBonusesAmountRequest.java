/*
 * Asks for the total referral bonus earned between two epoch-millisecond times and wraps the
 * reported amount in a BonusAmount that also carries that interval. The bounds go out as Instant
 * query parameters. The raw millisecond values are kept in fields because the reply is read only
 * for its amount, so the result reports exactly the interval the caller asked for.
 */
package io.prover.common.v1.transport.api2.referral.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IBonusAmount;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;

public class GetTotalReferralBonusesAmountRequest extends ProverApi2Request<IBonusAmount> {

    /**
     * Both bounds are epoch milliseconds as given by the caller; nothing here checks that from
     * comes before to.
     */
    private final long from;
    private final long to;

    public GetTotalReferralBonusesAmountRequest(
        final OkHttpClient httpClient,
        final Session session,
        final long from,
        final long to,
        final INetworkRequestListener<IBonusAmount> listener
    ) {
        super(httpClient, session, RequestType.Get, "/payments/Referrals/BonusesAmount", listener);
        this.from = from;
        this.to = to;
        addParameter("From", Instant.ofEpochMilli(from));
        addParameter("To", Instant.ofEpochMilli(to));
    }

    @Override
    protected IBonusAmount parse(final String responseBody, final int responseCode) throws IOException, JSONException {
        // Only data.amount is read from the reply; a missing data object or amount field throws
        // JSONException.
        final double amount = new JSONObject(responseBody).getJSONObject("data").getDouble("amount");
        return new BonusAmount(from, to, amount);
    }

    /**
     * Immutable result that pairs the requested interval with the amount as Coins.
     */
    private static class BonusAmount implements IBonusAmount {

        private final long from;
        private final long to;
        private final Coins amount;

        public BonusAmount(final long from, final long to, final double amount) {
            this.from = from;
            this.to = to;
            this.amount = new Coins(amount, 6);
        }

        @Override
        public long getIntervalStart() {
            return from;
        }

        @Override
        public long getIntervalEnd() {
            return to;
        }

        @Override
        public Coins getBonusAmount() {
            return amount;
        }
    }
}
