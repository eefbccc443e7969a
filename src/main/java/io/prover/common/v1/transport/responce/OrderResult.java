/*
 * Represents the outcome of an order for an offer: whether it is still pending, and any
 * transaction hash, QR message bytes, swype code and request data. The object can be rebuilt from
 * its own compact JSON, which toJson writes with the short keys below. It can also be derived from
 * a server status JSON whose flags depend on the offer's order type, or built directly, as the
 * fake factories do. All fields are final, so each instance is fixed once constructed.
 */
package io.prover.common.v1.transport.responce;

import io.prover.common.Const;
import io.prover.common.transport.IOrderResult;
import io.prover.common.transport.OrderType;
import io.prover.common.util.Base64;
import io.prover.common.util.JSONObjectHelper;
import io.prover.common.v1.transport.OrderRequestData;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderResult implements IOrderResult, IOfferResult {
    private final IOffer offer;
    private final boolean pending;
    private final byte[] txHash;
    public final String swypeCode;
    private final byte[] qrCodeData;
    public final OrderRequestData data;

    /**
     * These short keys are shared by toJson and the JSON-reading constructor, so renaming one
     * breaks the round trip for data that is already stored.
     */
    private final static String KEY_OFFER = "o";
    private final static String KEY_PENDING = "p";
    private final static String KEY_MESSAGE_DATA = "md";
    private final static String KEY_SWYPE_CODE = "c";
    private final static String KEY_ORDER_DATA = "d";
    private final static String KEY_TXHASH = "t";

    /**
     * Reads the compact form that toJson writes. The offer is required, and every other key is
     * optional.
     */
    public OrderResult(JSONObject object) throws JSONException {
        offer = new Offer(object.getJSONObject(KEY_OFFER));
        // Pending is encoded by the key's presence alone, because toJson writes it only when it is
        // true, so a missing key means the order is not pending.
        pending = object.has(KEY_PENDING);
        txHash = object.isNull(KEY_TXHASH) ? null : Base64.decode(object.getString(KEY_TXHASH).toCharArray());
        qrCodeData = object.isNull(KEY_MESSAGE_DATA) ? null : Base64.decode(object.getString(KEY_MESSAGE_DATA).toCharArray());
        swypeCode = object.isNull(KEY_SWYPE_CODE) ? null : object.getString(KEY_SWYPE_CODE);
        data = object.isNull(KEY_ORDER_DATA) ? null : new OrderRequestData(object.getJSONObject(KEY_ORDER_DATA), offer);
    }

    /**
     * Derives the state from server status flags, which are read as ints where any value above 0
     * counts as set. The offer and request data are taken as given rather than parsed from the
     * JSON.
     */
    public OrderResult(IOffer offer, OrderRequestData data, JSONObject object) throws JSONException {
        this.offer = offer;
        this.data = data;
        JSONObjectHelper json = new JSONObjectHelper(object);
        byte[] parsedTxHash = null;
        byte[] parsedQrCodeData = null;
        String parsedSwypeCode = null;
        boolean isPending;
        switch (offer.orderType()) {
            case SwypeFast:
            case SwypeFull:
            case SwypeServerDefault: {
                int swypeRequested = object.getInt("swype_requested"); //0..1
                int swypeReceived = object.getInt("swype_received"); //0..1
                int hashSent = object.getInt("hash_sent"); //0..1
                int hashConfirmed = object.getInt("hash_confirmed_placed"); // 0..1

                if (hashSent > 0) { // once the hash is sent, its state takes precedence over the swype state
                    isPending = hashConfirmed <= 0;
                    if (hashConfirmed > 0) {
                        parsedTxHash = json.parseHexAsByteArray("hash_txhash", 32);
                    }
                } else {
                    // The swype is still pending until the server reports it received. For
                    // example, swype_received=1 with hash_sent=0 gives a non-pending result
                    // carrying the swype tx hash and the code.
                    isPending = swypeReceived <= 0;
                    if (swypeReceived > 0) {
                        parsedTxHash = json.parseHexAsByteArray("swype_txhash", 32);
                        parsedSwypeCode = object.getString("swype");
                    }
                }
            } break;
            case QrCode: {
                int messageSent = object.getInt("message_sent"); //0..1
                int messageConfirmed = object.getInt("message_confirmed_placed"); //0..1
                // The message_sent and message_confirmed_placed flags are read but do not decide
                // the state. The order stays pending exactly while the parsed message data is
                // null.
                parsedTxHash = json.parseHexAsByteArray("message_txhash", 32);
                parsedQrCodeData = json.parseHexAsByteArray("message_data", 46);
                isPending = parsedQrCodeData == null;
            } break;
            case HashNoSwype: {
                int hashSent = object.getInt("hash_sent"); //0..1
                int hashConfirmed = object.getInt("hash_confirmed_placed"); //0..1
                // Only the confirmation flag matters here. The tx hash is read only once
                // hash_confirmed_placed is above 0.
                isPending = hashConfirmed <= 0;
                if (hashConfirmed > 0) {
                    parsedTxHash = json.parseHexAsByteArray("hash_txhash", 32);
                }
            } break;
            // Order types without a case above are rejected with an unchecked exception, not a
            // JSONException.
            default:
                throw new RuntimeException("Not implemented for: " + offer.orderType().name());
        }
        pending = isPending;
        txHash = parsedTxHash;
        qrCodeData = parsedQrCodeData;
        swypeCode = parsedSwypeCode;
    }

    /**
     * Sets only the pending flag and the swype code; the tx hash, QR data and request data are
     * left null.
     */
    public OrderResult(IOffer offer, boolean pending, String swypeCode) {
        this.offer = offer;
        this.pending = pending;
        this.txHash = null;
        this.swypeCode = swypeCode;
        this.qrCodeData = null;
        this.data = null;
    }

    /**
     * Like the constructor above but keeps the QR bytes and request data; the tx hash is still
     * null.
     */
    public OrderResult(IOffer offer, OrderRequestData data, boolean pending, byte[] qrCodeData, String swypeCode) {
        this.offer = offer;
        this.pending = pending;
        this.txHash = null;
        this.qrCodeData = qrCodeData;
        this.swypeCode = swypeCode;
        this.data = data;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_OFFER, offer.toJson());
        // Only non-null and true values are written, which keeps the JSON minimal and matches the
        // has() and isNull() checks in the reading constructor.
        if (pending) json.put(KEY_PENDING, 1);
        if (txHash != null) json.put(KEY_TXHASH, Base64.encodeBase64(txHash));
        if (qrCodeData != null) json.put(KEY_MESSAGE_DATA, Base64.encodeBase64(qrCodeData));
        if (swypeCode != null) json.put(KEY_SWYPE_CODE, swypeCode);
        if (data != null) json.put(KEY_ORDER_DATA, data.toJson());
        return json;
    }

    /**
     * Builds a non-pending result without any server call. Only QrCode and SwypeFull are
     * supported; every other order type returns null.
     */
    public static OrderResult fake(IOffer offer, OrderRequestData data) {
        switch (offer.orderType()) {
            case QrCode: {
                // The 46-byte array is all zeros except bytes 0 and 31, which are set to 1.
                byte[] code = new byte[46];
                code[0] = 0x1;
                code[31] = 0x1;
                return new OrderResult(offer, data, false, code, null);
            }
            case SwypeFull: {
                // Math.random() is in [0,1), so the product floors to an index from 0 to length-1.
                // With four codes, for example, 0.8 gives index 3.
                return new OrderResult(offer, false, Const.FAKE_SWYPES[(int) (Math.random() * Const.FAKE_SWYPES.length)]);
            }
            default:
                return null;
        }
    }
    public static OrderResult fake(OrderType type, OrderRequestData data) {
        return fake(Offer.fake(type), data);
    }

    /**
     * @return true if the underlying offer is fake.
     */
    @Override
    public boolean isFake() {
        return offer.isFake();
    }


    @Override
    public byte[] getQrCodeBytes() {
        // QR bytes exist only for a QR order built with message data, so calling this on a pending
        // or non-QR result throws.
        if (qrCodeData == null) throw new RuntimeException("Developer error: should call this method only after QR-request finished");
        return qrCodeData;
    }

    @Override
    public String getSwypeCode() {
        return swypeCode;
    }

    @Override
    public String getMessage() {
        // Requires request data. The three-argument constructor leaves data null, so calling this
        // on such a result throws a NullPointerException.
        return data.message;
    }

    @Override
    public OrderType getOrderType() {
        // Any order whose request data carries a digest is reported as FileHash, except
        // HashNoSwype, which keeps its own type.
        if (data != null && data.digest != null && offer.orderType() != OrderType.HashNoSwype) {
            return OrderType.FileHash;
        } else {
            return offer.orderType();
        }
    }

    @Override
    public boolean isStillPending() {
        return pending;
    }

    @Override
    public IOffer getOffer() {
        return offer;
    }

    @Override
    public String getOrderId() {
        return offer.offerId();
    }

    @Override
    public String getRequestId() {
        // Unlike OrderRequestResult, a finished order has no request id. Callers identify it
        // through getOrderId instead.
        return null;
    }
}
