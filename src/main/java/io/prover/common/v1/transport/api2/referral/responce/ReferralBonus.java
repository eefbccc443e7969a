/*
 * Parses one referral bonus entry: the creation time as an Instant, the amount as Coins, the
 * causing user's code, and the kind of action that caused it. The created, amount and causerCode
 * fields are required and throw JSONException if missing, while the action type is optional.
 */
package io.prover.common.v1.transport.api2.referral.responce;

import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IReferralBonus;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;

public class ReferralBonus implements IReferralBonus {

    private final Instant timestamp;
    private final Coins amount;
    private final String causerCode;
    private final BonusCauseType causeType;

    public ReferralBonus(final JSONObject source) throws JSONException {
        // Instant.parse expects ISO-8601 text and throws DateTimeParseException for anything else.
        timestamp = Instant.parse(source.getString("created"));
        final double amount = source.getDouble("amount");
        // The amount is scaled to 6 decimals and rounded, e.g. 1.25 becomes 1250000.
        this.amount = new Coins(amount, 6); // NB: source is double, target internal precision is 6
        causerCode = source.getString("causerCode");
        // A missing action type becomes the empty string and, like any unlisted value, maps to
        // Unknown.
        final String type = source.optString("type_of_causer_action", "");
        switch (type) {
            case "payment_for_service":
                causeType = BonusCauseType.ServicePayment;
                break;
            case "inapp_android":
                causeType = BonusCauseType.InAppAndroid;
                break;
            case "inapp_ios":
                causeType = BonusCauseType.InAppIos;
                break;
            default:
                causeType = BonusCauseType.Unknown;
        }
    }

    @Override
    public Instant getTimestampInstant() {
        return timestamp;
    }

    @Override
    public long getTimestamp() {
        // The same moment as getTimestampInstant, given as epoch milliseconds.
        return timestamp.toEpochMilli();
    }

    @Override
    public Coins getAmount() {
        return amount;
    }

    @Override
    public String getCauserCode() {
        return causerCode;
    }

    @Override
    public BonusCauseType getCauseType() {
        return causeType;
    }
}
