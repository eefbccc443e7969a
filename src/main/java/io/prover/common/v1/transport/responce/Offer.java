/*
 * Turns a server offer payload into local expiry times and Coins prices, and can write it back to
 * JSON. Server times are seconds, so each "until" value becomes a local millisecond deadline:
 * local receipt time plus (until − server create time) × 1000, minus a 5 s margin. The JSON
 * constructor and the parse factories apply the same formulas per order type. toJson reverses them
 * and adds the order type ordinal, local timestamp and fake flag. Offer(JSONObject) reads those
 * extra keys, so stored offers can be restored. All prices use divisibility 6.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.transport.OrderType;
import io.prover.common.util.JSONObjectHelper;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IOffer;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Offer implements IOffer {

    // "type", "t" and "f" are written only by toJson and read back by Offer(JSONObject); the
    // remaining keys are server payload fields.
    private final static String KEY_ORDER_TYPE = "type";
    private final static String KEY_LOCAL_TIMESTAMP = "t";
    private final static String KEY_TIMESTAMP = "current_datetime";
    private final static String KEY_OFFER_ID = "offer_id";

    private final static String KEY_VALID_UNTIL = "until_datetime";

    private final static String KEY_PRICE = "price";

    private final static String KEY_SWYPE_OFFER_VALID_UNTIL = "request_swype_until_datetime";
    private final static String KEY_HASH_OFFER_VALID_UNTIL = "send_hash_until_datetime";
    private final static String KEY_SWYPE_PRICE = "request_swype_price";
    private final static String KEY_HASH_PRICE = "send_hash_price";

    private final static String KEY_FAKE = "f";

    private final String offerId;

    // Local deadline checked by isOutdated and timeToExpire; it equals swypeExpireTime for swype
    // orders and hashExpireTime for HashNoSwype.
    private final long expireTime;
    private final long timestamp;
    private final long serverOfferCreateTime;
    // Left at 0 when the order type has no swype stage, such as HashNoSwype or QrCode;
    // hashExpireTime is 0 for QrCode.
    private final long swypeExpireTime;
    private final long hashExpireTime;

    // The sum of swype and hash prices for swype orders, the hash price for HashNoSwype, and the
    // single price for QrCode; null for a swype order when either price is absent.
    private final Coins maxPrice;
    private final Coins swypePrice;
    private final Coins hashPrice;

    private final OrderType orderType;

    private final boolean fake;

    public Offer(OrderType orderType, JSONObject jsonObject) throws JSONException {
        // Stamps the offer with the current local time as its receipt time and marks it real.
        this(orderType, jsonObject, System.currentTimeMillis(), false);
    }

    private Offer(
            OrderType orderType,
            JSONObject jsonObject,
            long timestamp,
            boolean isFake
    ) throws JSONException {

        this.orderType = orderType;
        JSONObjectHelper json = new JSONObjectHelper(jsonObject);

        offerId = jsonObject.getString(KEY_OFFER_ID);
        serverOfferCreateTime = jsonObject.getLong(KEY_TIMESTAMP);
        this.timestamp = timestamp;

        Coins swypePrice = null;
        Coins hashPrice = null;

        long swypeExpireTime = 0;
        long hashExpireTime = 0;
        long expireTime;


        Coins maxPrice;
        // Each case reads only the keys its order type needs, so a missing key for that type
        // throws JSONException.
        switch (orderType) {
            case SwypeServerDefault:
            case SwypeFull:
            case SwypeFast:
                long swypeOfferValidUntil;
                long hashOfferValidUntil;
                swypeOfferValidUntil = jsonObject.getLong(KEY_SWYPE_OFFER_VALID_UNTIL);
                hashOfferValidUntil = jsonObject.getLong(KEY_HASH_OFFER_VALID_UNTIL);

                // Example: created 1000 s, swype valid until 1060 s, received at local T. The
                // result is T + 60000 − 5000 = T + 55000, so the offer counts as expired 5 s
                // before the server deadline.
                expireTime = (timestamp + (swypeOfferValidUntil - serverOfferCreateTime) * 1000 - 5000);
                swypeExpireTime = expireTime;
                hashExpireTime = timestamp + (hashOfferValidUntil - serverOfferCreateTime) * 1000 - 5000;

                BigInteger swypePriceBn = json.getUnsignedBigInteger(KEY_SWYPE_PRICE, true);
                if (swypePriceBn != null) {
                    swypePrice = new Coins(swypePriceBn, 6);
                }

                BigInteger hashPriceBn = json.getUnsignedBigInteger(KEY_HASH_PRICE, true);
                if (hashPriceBn != null) {
                    hashPrice = new Coins(hashPriceBn, 6);
                }

                // Summing requires both prices, otherwise maxPrice stays null.
                if (swypePrice != null && hashPrice != null) {
                    maxPrice = swypePrice.add(hashPrice);
                } else {
                    maxPrice = null;
                }

                break;
            case HashNoSwype:
                hashOfferValidUntil = jsonObject.getLong(KEY_HASH_OFFER_VALID_UNTIL);

                expireTime = timestamp + (hashOfferValidUntil - serverOfferCreateTime) * 1000 - 5000;
                hashExpireTime = expireTime;

                hashPriceBn = json.getUnsignedBigInteger(KEY_HASH_PRICE, true);
                if (hashPriceBn != null) {
                    hashPrice = new Coins(hashPriceBn, 6);
                }
                // May be null when the hash price key is absent.
                maxPrice = hashPrice;
                break;

            case QrCode:
                swypeOfferValidUntil = jsonObject.getLong(KEY_VALID_UNTIL);

                expireTime = (timestamp + (swypeOfferValidUntil - serverOfferCreateTime) * 1000 - 5000);

                BigInteger price = json.getUnsignedBigInteger(KEY_PRICE, true);
                maxPrice = new Coins(price, 6);
                break;
            default:
                // Order types without a case here cannot be parsed.
                throw new RuntimeException("Not implemented for: " + orderType.name());

        }

        this.expireTime = expireTime;
        this.swypePrice = swypePrice;
        this.hashPrice = hashPrice;
        this.swypeExpireTime = swypeExpireTime;
        this.hashExpireTime = hashExpireTime;
        this.maxPrice = maxPrice;
        this.fake = isFake;
    }

    // Times are local milliseconds except serverOfferCreateTime, which is in server seconds. Every
    // price present is wrapped with divisibility 6.
    public Offer(
            OrderType orderType,
            String offerId,
            long timestamp,
            long offerExpireTime,
            BigInteger maxPrice,
            BigInteger swypePrice,
            BigInteger hashPrice,
            boolean isFake,
            long swypeExpirationTime,
            long hashExpirationTime,
            long serverOfferCreateTime
    ) {
        this.offerId = offerId;

        this.timestamp = timestamp;
        this.expireTime = offerExpireTime;
        this.orderType = orderType;

        // Null prices stay null rather than becoming zero Coins.
        this.maxPrice = maxPrice == null ? null : new Coins(maxPrice, 6);
        this.swypePrice = swypePrice == null ? null : new Coins(swypePrice, 6);
        this.hashPrice = hashPrice == null ? null : new Coins(hashPrice, 6);

        this.fake = isFake;
        this.swypeExpireTime = swypeExpirationTime;
        this.hashExpireTime = hashExpirationTime;
        this.serverOfferCreateTime = serverOfferCreateTime;
    }

    // Backs fake(). Hash and swype share one Coins of half the price, and BigInteger division
    // truncates, e.g. 1000001 gives 500000 each.
    private Offer(
            OrderType orderType,
            String offerId,
            long timestamp,
            long expireAll,
            long expireHash,
            BigInteger price,
            boolean isFake
    ) {
        this.offerId = offerId;

        this.timestamp = timestamp;
        // Milliseconds divided by 1000 gives seconds, to match server timestamps.
        this.serverOfferCreateTime = System.currentTimeMillis() / 1000;
        this.swypeExpireTime = expireAll;
        this.hashExpireTime = expireHash;
        this.expireTime = expireAll;
        this.orderType = orderType;
        this.maxPrice = new Coins(price, 6);
        this.hashPrice = new Coins(price.divide(BigInteger.valueOf(2)), 6);
        this.swypePrice = this.hashPrice;
        this.fake = isFake;
    }


    public Offer(JSONObject o) throws JSONException {
        // Restores toJson output. The order type is looked up by ordinal, so reordering OrderType
        // changes what stored offers decode to. The fake flag is true whenever "f" is present,
        // whatever its value.
        this(OrderType.values()[o.getInt(KEY_ORDER_TYPE)], o, o.getLong(KEY_LOCAL_TIMESTAMP), o.has(KEY_FAKE));
    }

    // Same arithmetic as the QrCode case above, but through the public constructor; swype and hash
    // expiry are passed as 0.
    public static Offer parseQrCode(JSONObject json) throws JSONException {
        JSONObjectHelper json0 = new JSONObjectHelper(json);
        String offerId = json.getString(KEY_OFFER_ID);
        long swypeOfferValidUntil = json.getLong(KEY_VALID_UNTIL);
        long serverOfferCreateTime = json.getLong(KEY_TIMESTAMP);

        long timestamp = System.currentTimeMillis();
        BigInteger price = json0.getUnsignedBigInteger(KEY_PRICE, true);

        long expireTime = (timestamp + (swypeOfferValidUntil - serverOfferCreateTime) * 1000 - 5000);
        return new Offer(OrderType.QrCode, offerId, timestamp, expireTime, price, null, null, false, 0, 0, serverOfferCreateTime);
    }

    // Mirrors the swype branch of the JSON constructor. The given orderType is stored as passed,
    // and the swype deadline doubles as the overall expiry.
    public static Offer parseSwype(OrderType orderType, JSONObject json) throws JSONException {
        JSONObjectHelper json0 = new JSONObjectHelper(json);
        String offerId = json.getString(KEY_OFFER_ID);
        long serverOfferCreateTime = json.getLong(KEY_TIMESTAMP);
        long timestamp = System.currentTimeMillis();

        long swypeOfferValidUntil = json.getLong(KEY_SWYPE_OFFER_VALID_UNTIL);
        long hashOfferValidUntil = json.getLong(KEY_HASH_OFFER_VALID_UNTIL);

        long expireTime = timestamp + (swypeOfferValidUntil - serverOfferCreateTime) * 1000 - 5000;

        BigInteger swypePrice = json0.getUnsignedBigInteger(KEY_SWYPE_PRICE, true);
        BigInteger hashPrice = json0.getUnsignedBigInteger(KEY_HASH_PRICE, true);

        long hashExpireTime = timestamp + (hashOfferValidUntil - serverOfferCreateTime) * 1000 - 5000;
        // Both prices are summed only when both keys are present, as in the JSON constructor.
        BigInteger maxPrice = swypePrice != null && hashPrice != null ? swypePrice.add(hashPrice) : null;

        return new Offer(
                orderType,
                offerId,
                timestamp,
                expireTime,
                maxPrice,
                swypePrice,
                hashPrice,
                false,
                expireTime,
                hashExpireTime,
                serverOfferCreateTime
        );
    }

    // The hash price serves as both maxPrice and hashPrice, and one deadline is used for overall,
    // swype and hash expiry. The swype price is null.
    public static Offer parseSwypeHashNoSwype(OrderType orderType, JSONObject json) throws JSONException {
        JSONObjectHelper json0 = new JSONObjectHelper(json);
        String offerId = json.getString(KEY_OFFER_ID);
        long serverOfferCreateTime = json.getLong(KEY_TIMESTAMP);
        long timestamp = System.currentTimeMillis();

        long hashOfferValidUntil = json.getLong(KEY_HASH_OFFER_VALID_UNTIL);

        long expireTime = (timestamp + (hashOfferValidUntil - serverOfferCreateTime) * 1000 - 5000);

        BigInteger hashPrice = json0.getUnsignedBigInteger(KEY_HASH_PRICE, true);

        return new Offer(
                orderType,
                offerId,
                timestamp,
                expireTime,
                hashPrice,
                null,
                hashPrice,
                false,
                expireTime,
                expireTime,
                serverOfferCreateTime
        );
    }

    // The offer expires overall and for swype 60 s from now, and for hash after 5 minutes. The
    // price is 1000000 units, halved to 500000 for each stage.
    public static Offer fake(OrderType orderType) {
        final long ts = System.currentTimeMillis();
        return new Offer(
                orderType,
                "fake",
                ts,
                ts + 60 * 1000,
                ts + 5 * 60 * 1000,
                BigInteger.valueOf(1000000),
                true
        );
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObjectHelper json0 = new JSONObjectHelper(json);

        // The ordinal is stored, so it must stay in step with the OrderType order used when
        // reading it back.
        json.put(KEY_ORDER_TYPE, orderType.ordinal());
        json.put(KEY_OFFER_ID, offerId);
        json.put(KEY_LOCAL_TIMESTAMP, timestamp);
        json.put(KEY_TIMESTAMP, serverOfferCreateTime);

        if (fake) {
            json.put(KEY_FAKE, 1);
        }

        switch (orderType) {
            case QrCode:
                json0.put(KEY_PRICE, maxPrice.amount);
                // Inverts the parse formula. With timestamp T and expireTime T + 55000, (55000 +
                // 5000) / 1000 = 60, plus create time 1000 gives 1060 again. Integer division
                // drops leftover milliseconds.
                json.put(KEY_VALID_UNTIL, serverOfferCreateTime + ((expireTime + 5 * 1000 - timestamp) / 1000));
                break;
            // Only QrCode and SwypeFull are written; every other order type, including SwypeFast
            // and HashNoSwype that the parsers accept, falls to the throwing default.
            case SwypeFull:
                long exprTimeSwype = (expireTime - timestamp + 5 * 1000) / 1000 + serverOfferCreateTime;
                long exprTimeHash = (hashExpireTime - timestamp + 5 * 1000) / 1000 + serverOfferCreateTime;

                json.put(KEY_SWYPE_OFFER_VALID_UNTIL, exprTimeSwype);
                json.put(KEY_HASH_OFFER_VALID_UNTIL, exprTimeHash);

                json0.put(KEY_SWYPE_PRICE, swypePrice.amount);
                json0.put(KEY_HASH_PRICE, hashPrice.amount);

                break;
            default:
                throw new RuntimeException("NOt implemented for: " + orderType.name());
        }

        return json;
    }

    @Override
    public boolean isOutdated() {
        final long timestamp = System.currentTimeMillis();
        // Strictly greater, so the offer is still valid at exactly expireTime.
        return timestamp > expireTime;
    }

    @Override
    public long timeToExpire(int orderType) {
        // Only the value 2 gives remaining milliseconds, which turn negative once expired; any
        // other value reports Long.MAX_VALUE, meaning no expiry.
        switch (orderType) {
            case 2:
                return expireTime - System.currentTimeMillis();
            default:
                return Long.MAX_VALUE;
        }
    }

    @Override
    public Coins maxPrice() {
        return this.maxPrice;
    }

    @Override
    public OrderType orderType() {
        return this.orderType;
    }

    @Override
    public boolean isFake() {
        return this.fake;
    }

    @Override
    public String offerId() {
        return offerId;
    }
}
