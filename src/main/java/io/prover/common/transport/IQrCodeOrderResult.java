/*
 * Pending reply that carries QR code bytes and a message and can be written out as a JSONObject.
 */
package io.prover.common.transport;

import io.prover.common.enterprise.transport.response.IPendingReply;

import org.json.JSONException;
import org.json.JSONObject;

public interface IQrCodeOrderResult extends IPendingReply {
    byte[] getQrCodeBytes();
    String getMessage();
    JSONObject toJson() throws JSONException;
}
