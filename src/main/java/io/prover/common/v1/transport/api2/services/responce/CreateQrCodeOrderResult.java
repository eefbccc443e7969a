/*
 * Holds the outcome of a QR code order poll: the offer, the caller's message and, once the server
 * has made it, the code as a fixed-length byte array. The offer id serves as the request id.
 */
package io.prover.common.v1.transport.api2.services.responce;

import io.prover.common.transport.IQrCodeOrderResult;
import org.bouncycastle.util.BigIntegers;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateQrCodeOrderResult implements IQrCodeOrderResult, IOfferResult {

    private final IOffer offer;

    private final boolean pending;
    private final String message;
    private final byte[] qrCodeData;

    public CreateQrCodeOrderResult(IOffer offer, String message, JSONObject response) throws JSONException {
        this.offer = offer;
        this.message = message;

        // A reply without "data" throws JSONException here.
        JSONObject data = response.getJSONObject("data");

        // A null or missing "code" means the server has not produced the code yet, so the result
        // is pending and carries no bytes.
        if (data.isNull("code")) {
            qrCodeData = null;
            pending = true;
        } else {
            String code = data.getString("code");

            // The hex text is read as a number and written big-endian into exactly 46 bytes,
            // zero-padded on the left; "ff" gives 45 zero bytes followed by 0xff. A value that
            // needs more than 46 bytes makes BouncyCastle throw.
            qrCodeData = BigIntegers.asUnsignedByteArray(46, new BigInteger(code, 16));
            pending = false;
        }
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public byte[] getQrCodeBytes() {
        return qrCodeData;
    }

    @Override
    public IOffer getOffer() {
        return offer;
    }

    @Override
    public boolean isStillPending() {
        return pending;
    }

    @Override
    public String getRequestId() {
        return offer.offerId();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // QR code results are not serialized

        return null;
    }
}
