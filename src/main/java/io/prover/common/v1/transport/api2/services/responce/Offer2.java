/*
 * Models a server offer for an order: its id, type, creation and deadline instants, prices, and a
 * local expiry time. An offer parsed from the server, one restored from its own toJson output and
 * one built by fake all end in the same fields. timeToExpire and isOutdated compare those fields
 * with the current clock.
 */
package io.prover.common.v1.transport.api2.services.responce;

import io.prover.common.transport.OrderType;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IOffer;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

public class Offer2 implements IOffer {

    private final boolean isFake;
    /**
     * timestamp is the local clock when the offer was received; expireTime is an absolute local
     * epoch-millis value after which the offer counts as outdated.
     */
    private final long timestamp, expireTime;

    private final String offerId;
    private final OrderType type;

    private final Instant created;
    private final Instant requestDeadline;
    private final Instant submitDeadline;

    /**
     * maxPrice is submitPrice plus requestSwypePrice, or submitPrice alone when the swype price is
     * absent.
     */
    private final Coins maxPrice;
    private final Coins submitPrice;
    private final Coins requestSwypePrice;

    public Offer2(JSONObject response, long timestamp, boolean fake) throws JSONException {
        this.isFake = fake;
        this.timestamp = timestamp;

        this.offerId = response.getString("offerId");
        this.type = ProverApi2Request.parseOrderType(response.getString("type"));

        this.created = Instant.parse(response.getString("created"));
        this.submitDeadline = Instant.parse(response.getString("submitDeadline"));
        // This is held in a local so that the swype branch below can default it before it is
        // stored.
        Instant requestDeadline = response.isNull("requestDeadline") ? null : Instant.parse(response.getString("requestDeadline"));

        // Prices are whole millionths at scale 6, e.g. 0.25 becomes 250000; rounding keeps a
        // decimal such as 2.01 at 2010000 despite its binary error.
        this.submitPrice = new Coins(response.getDouble("submitPrice"), 6);

        if (response.isNull("requestSwypePrice")) {
            this.requestSwypePrice = null;
            this.maxPrice = submitPrice;
        } else {
            this.requestSwypePrice = new Coins(response.getDouble("requestSwypePrice"), 6);
            this.maxPrice = submitPrice.add(requestSwypePrice);
        }

        // This is the time from creation to the first deadline the order must meet, taken from
        // server timestamps. QR and plain hash orders go straight to submission; swype orders
        // first face the swype request deadline.
        long millisToStart;
        switch (type) {
            case QrCode:
            case HashNoSwype:
                millisToStart = submitDeadline.toEpochMilli() - created.toEpochMilli();
                break;

            case SwypeFull:
            case SwypeFast:
            case SwypeServerDefault:
                // When the server gives no swype request deadline, it defaults to one hour after
                // creation, for example 3600000 ms. That default is also stored and later written
                // by toJson.
                if (requestDeadline == null) {
                    requestDeadline = created.plus(1, ChronoUnit.HOURS);
                }

                millisToStart = requestDeadline.toEpochMilli() - created.toEpochMilli();
                break;

            default:
                throw new RuntimeException("Not implemented for: " + type.name());
        }

        // The server-measured window is anchored at the local receipt time, so skew between device
        // and server clocks does not shift it, and expiry comes 5 s early. Example: created
        // 10:00:00, submitDeadline 10:10:00, received at local time T gives expireTime T + 595000.
        this.expireTime = timestamp + millisToStart - 5000; // Little upper bound
        this.requestDeadline = requestDeadline;
    }

    public Offer2(JSONObject object) throws JSONException {
        // Reverses toJson: the saved local timestamp and fake flag are read back, so a restored
        // offer keeps its original expiry. Missing keys give 0 and false.
        this(object, object.optLong("local_timestamp"), object.optBoolean("local_isfake"));
    }

    /**
     * Used by fake. Deadlines are given directly as epoch millis, the local timestamp equals
     * created, and expireTime is the request deadline itself with no 5 s margin. The swype price
     * is zero, and maxPrice equals submitPrice.
     */
    private Offer2(OrderType type, String offerId, long created, long requestDeadline, long submitDeadline, BigInteger offerPrice, boolean isFake) {
        this.type = type;
        this.offerId = offerId;
        this.isFake = isFake;

        this.timestamp = created;

        this.created = Instant.ofEpochMilli(created);
        this.requestDeadline = Instant.ofEpochMilli(requestDeadline);
        this.submitDeadline = Instant.ofEpochMilli(submitDeadline);

        this.expireTime = requestDeadline;

        this.requestSwypePrice = Coins.ZERO;
        this.maxPrice = this.submitPrice = new Coins(offerPrice, 6);
    }

    public static Offer2 fake(OrderType type) {
        long current = System.currentTimeMillis();

        // The request deadline is 60 s and the submit deadline 300 s after now, and the offer id
        // is "fake".
        return new Offer2(type, "fake", current, current + 60000, current + 300000, BigInteger.valueOf(1000000), true);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("offerId", offerId);
        result.put("type", ProverApi2Request.toServerTypeString(type));

        result.put("created", created.toString());
        result.put("submitDeadline", submitDeadline.toString());

        if (requestDeadline != null) {
            result.put("requestDeadline", requestDeadline.toString());
        }

        // Prices are written as doubles, which the parsing constructor reads back with getDouble.
        result.put("submitPrice", submitPrice.doubleValue());

        if (requestSwypePrice != null) {
            result.put("requestSwypePrice", requestSwypePrice.doubleValue());
        }

        // Set local variables

        result.put("local_timestamp", timestamp);
        result.put("local_isfake", isFake);

        return result;
    }

    @Override
    public OrderType orderType() {
        return type;
    }

    @Override
    public boolean isFake() {
        return isFake;
    }

    @Override
    public String offerId() {
        return offerId;
    }

    @Override
    public Coins maxPrice() {
        return maxPrice;
    }

    @Override
    public long timeToExpire(int renewPolicy) {
        // Only EXPIRE_TIME has a limit; every other policy reports Long.MAX_VALUE.
        switch (renewPolicy) {
            case RenewPolicy.EXPIRE_TIME:
                // This turns negative once expireTime has passed.
                return expireTime - System.currentTimeMillis();

            default:
                return Long.MAX_VALUE;
        }
    }

    @Override
    public boolean isOutdated() {
        // This uses expireTime whatever renew policy a caller passes to timeToExpire.
        return System.currentTimeMillis() > expireTime;
    }
}
