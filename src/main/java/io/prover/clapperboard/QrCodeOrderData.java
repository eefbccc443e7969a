/*
 * Holds a completed QR code order and turns it into JSON: the message, the code bytes as Base64
 * under "code", and the offer id.
 */
package io.prover.clapperboard;

import io.prover.common.transport.IQrCodeOrderResult;
import io.prover.common.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A finished QR code order: the message and the code bytes the server made for it.
 */
public class QrCodeOrderData implements IQrCodeOrderResult {
    private final String message;
    private final byte[] qrCodeBytes;
    private final String offerId;

    public QrCodeOrderData(String message, byte[] qrCodeBytes, String offerId) {
        this.message = message;
        this.qrCodeBytes = qrCodeBytes;
        this.offerId = offerId;
    }

    @Override
    public byte[] getQrCodeBytes() {
        // Returns the array itself, not a copy.
        return qrCodeBytes;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("message", message);
        json.put("code", Base64.encodeBase64(qrCodeBytes));
        json.put("offerId", offerId);
        return json;
    }

    @Override
    public boolean isStillPending() {
        // Always false; the offer id also serves as the request id below.
        return false;
    }

    @Override
    public String getRequestId() {
        return offerId;
    }
}
