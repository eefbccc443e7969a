/*
 * Holds a QR-code order's offer, message, request-sent flag and result, shared by the task and
 * both of its steps. toJson writes the message, the offer and the sent flag under short keys, and
 * the JSON constructor reads them back, rebuilding the offer as Offer2. The result is not written,
 * so a restored instance starts with a null result.
 */
package io.prover.common.v1.transport.api2.task.getqrcode;

import io.prover.common.transport.IOrderData;
import io.prover.common.transport.IQrCodeOrderResult;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.api2.services.responce.Offer2;
import io.prover.common.v1.transport.api2.task.order.OrderData;
import io.prover.common.v1.transport.model.IOffer;

import org.json.JSONException;
import org.json.JSONObject;

public class QrcodeOrderData extends OrderData<IQrCodeOrderResult> implements IOrderData {
    private static final String KEY_MESSAGE = "m";
    private static final String KEY_OFFER = "o";
    private static final String KEY_MESSAGE_SENT = "s";

    private final String message;

    private IQrCodeOrderResult result;

    public QrcodeOrderData(IOffer offer, String message) {
        super(offer);
        this.message = message;
    }

    /**
     * Keys "m" and "o" are required and throw JSONException if missing, while an absent "s" reads
     * as false, so the request counts as not yet sent.
     */
    public QrcodeOrderData(JSONObject data) throws JSONException {
        super(new Offer2(data.getJSONObject(KEY_OFFER)));
        message = data.getString(KEY_MESSAGE);
        setRequestSent(data.optBoolean(KEY_MESSAGE_SENT));
    }

    /**
     * Returns the same instance unchanged, so nothing is cleared.
     */
    @Override
    public QrcodeOrderData reset() {
        return this;
    }

    @Override
    public IQrCodeOrderResult getResult() {
        return result;
    }

    /**
     * Package-private, so it is set only from this package: by the wait step when polling finishes
     * and by the task's fake path.
     */
    void setResult(IQrCodeOrderResult result) {
        this.result = result;
    }

    /**
     * No geotag is kept, so this always returns null, and getDigest below does the same.
     */
    @Override
    public GeoTag getGeoTag() {
        return null;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public byte[] getDigest() {
        return null;
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        // A JSONException is swallowed, so the returned object may lack the keys from the failing
        // put onward.
        try {
            data.put(KEY_MESSAGE, message);
            data.put(KEY_OFFER, getOffer().toJson());
            data.put(KEY_MESSAGE_SENT, isOrderRequestSent());
        } catch (JSONException e) {}

        return data;
    }
}
