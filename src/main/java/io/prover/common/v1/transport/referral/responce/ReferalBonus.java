/*
 * Holds one referral bonus read from JSON: when it happened in milliseconds, its amount as Coins,
 * the causer's code, and a cause type mapped from a string. Equality and hashing cover all four
 * fields, so equal bonuses from two pages collapse together in sets.
 */
package io.prover.common.v1.transport.referral.responce;

import io.prover.common.util.JSONObjectHelper;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IReferralBonus;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;

public class ReferalBonus implements IReferralBonus {
    private final BonusCauseType causeType;
    private final String causerCode;
    private final Coins amount;
    private final long timestamp;

    public ReferalBonus(JSONObject json) throws JSONException {
        // The server sends seconds; multiplying as long gives milliseconds, so 1600000000 becomes
        // 1600000000000.
        timestamp = 1000 * json.getLong("datetime");
        JSONObjectHelper jsonHelper = new JSONObjectHelper(json);
        BigInteger amount = jsonHelper.getUnsignedBigInteger("amount", true);
        this.amount = new Coins(amount, 6);

        causerCode = json.getString("causer_code");
        // A missing type reads as "", which falls to Unknown, as does any string not listed here.
        String causeTypeStr = json.optString("type_of_causer_action", "");
        switch (causeTypeStr) {
            case "inapp_ios":
                causeType = BonusCauseType.InAppIos;
                break;
            case "inapp_android":
                causeType = BonusCauseType.InAppAndroid;
                break;
            case "payment_for_service":
                causeType = BonusCauseType.ServicePayment;
                break;
            default:
                causeType = BonusCauseType.Unknown;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReferalBonus)) return false;

        ReferalBonus bonus = (ReferalBonus) o;

        if (timestamp != bonus.timestamp) return false;
        if (!this.amount.equals(bonus.amount)) return false;
        if (!this.causerCode.equals(bonus.causerCode)) return false;
        return this.causeType == bonus.causeType;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the timestamp together, so times that differ only in
        // their upper bits still hash differently.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + amount.hashCode();
        result = 31 * result + causerCode.hashCode();
        result = 31 * result + causeType.hashCode();
        return result;
    }

    @Override
    public Instant getTimestampInstant() {
        return Instant.ofEpochMilli(timestamp);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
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

    @Override
    public String toString() {
        return "ReferalBonus{" +
                "timestamp=" + Instant.ofEpochMilli(timestamp) +
                ", amount=" + amount +
                '}';
    }
}
