/*
 * Holds the payload of an order (message, digest, geotag) together with the offer it is placed
 * against. It converts to and from JSON using the one-letter keys. The digest travels as Base64.
 * The offer is never written to JSON, so the parsing constructor takes it as an argument.
 */
package io.prover.common.v1.transport;

import io.prover.common.transport.IOrderData;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.util.Base64;
import io.prover.common.v1.transport.model.IOffer;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderRequestData implements IOrderData {
    private final String KEY_MESSAGE = "m";
    private final String KEY_DIGEST = "d";
    private final String KEY_GEOTAG = "g";

    /**
     * Not part of the JSON form.
     */
    public final IOffer offer;
    public final String message;
    public final byte[] digest;
    public final GeoTag geoTag;

    public OrderRequestData(IOffer offer, String message, byte[] digest, GeoTag geoTag) {
        this.offer = offer;
        this.message = message;
        this.digest = digest;
        this.geoTag = geoTag;
    }

    public OrderRequestData(JSONObject json, IOffer offer) throws JSONException {
        // A key that is missing or holds JSON null yields a null field.
        message = json.isNull(KEY_MESSAGE) ? null : json.getString(KEY_MESSAGE);
        digest = json.isNull(KEY_DIGEST) ? null : Base64.decode(json.getString(KEY_DIGEST));
        geoTag = json.isNull(KEY_GEOTAG) ? null : new GeoTag(json.getJSONObject(KEY_GEOTAG));
        this.offer = offer;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Null fields are left out of the JSON, which the parsing constructor reads back as null
        // again.
        if (message != null) json.put(KEY_MESSAGE, message);
        if (digest != null) json.put(KEY_DIGEST, Base64.encodeBase64(digest));
        if (geoTag != null) json.put(KEY_GEOTAG, geoTag.toJson());

        return json;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public byte[] getDigest() {
        return digest;
    }

    @Override
    public GeoTag getGeoTag() {
        return geoTag;
    }
}
