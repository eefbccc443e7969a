/*
 * Holds one location fix with optional precision and altitude, and converts it between an Android
 * Location, a server JSON object, a compact Base64 string with a "geo" prefix, and an ISO 6709
 * coordinate string. NaN marks an absent value; toJson omits NaN fields and packBase64 writes NaN
 * precisions as -1. Only the Location constructor derives per-axis decimal counts from the fix's
 * accuracy. Every other path stores -1, so the ISO 6709 helpers fall back to six decimals.
 */
package io.prover.common.transport.model;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import io.prover.common.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoTag {
    /**
     * Fused has its own value here but is sent to the server as GSM, and nothing in this class
     * ever produces IP.
     */
    public enum GeoType {
        GPS, GSM, IP, Fused, Other;

        /**
         * Any provider string other than the GPS, network and fused constants gives Other.
         */
        public static GeoType fromLocationProvider(Location location) {
            switch (location.getProvider()) {
                case LocationManager.GPS_PROVIDER:
                    return GPS;
                case LocationManager.NETWORK_PROVIDER:
                    return GSM;
                case LocationManager.FUSED_PROVIDER:
                    return Fused;
            }

            return Other;
        }

        /**
         * Matching ignores case, and any name other than gps or gsm gives Other. A JSON round trip
         * therefore turns Fused into GSM and IP into Other.
         */
        static GeoType parseServerType(String name) {
            switch (name.toLowerCase()) {
                case "gps": return GPS;
                case "gsm": return GSM;
            }

            return Other;
        }

        GeoType toServerType() {
            switch (this) {
                case GPS:
                case GSM:
                    return this;
                case Fused: return GSM;
                default:
                    return Other;
            }
        }
    }

    public final double latitude;
    public final double longitude;
    public final float precision;

    public final double altitude;
    public final float altitude_precision;
    public final GeoType type;
    public final long timestamp;

    /**
     * Decimal places kept per axis in the ISO 6709 output. A value of -1, or any non-positive
     * value, means the default of six.
     */
    private final int latitudeMeaningfulDigits;
    private final int longitudeMeaningfulDigits;

    public GeoTag(double latitude, double longitude, float precision, double altitude, float altitude_precision,
                  GeoType type, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.precision = precision;
        this.altitude = altitude;
        this.altitude_precision = altitude_precision;
        this.type = type;
        this.timestamp = timestamp;
        this.latitudeMeaningfulDigits = -1;
        this.longitudeMeaningfulDigits = -1;
    }

    public GeoTag(Location location) {
        this.timestamp = location.getTime();
        this.type = GeoType.fromLocationProvider(location);
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        // Precision becomes -1 rather than NaN when the fix has no accuracy, so the precision > 0
        // check below skips the digit calculation.
        this.precision = location.hasAccuracy() ? location.getAccuracy() : -1.f;
        if (location.hasAltitude()) {
            this.altitude = location.getAltitude();
            // Vertical accuracy exists only from API 26, so older devices keep NaN even when an
            // altitude is present.
            this.altitude_precision = Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy() ?
                    location.getVerticalAccuracyMeters() : Float.NaN;
        }
        else {
            this.altitude = Double.NaN;
            this.altitude_precision = Float.NaN;
        }

        if (this.precision > 0) {
            // One copy serves both axes, and getMeaningfulDigits resets it from the original fix
            // before each change.
            Location helper = new Location(location);

            latitudeMeaningfulDigits = getMeaningfulDigits(location, helper, true);
            longitudeMeaningfulDigits = getMeaningfulDigits(location, helper, false);
        }
        else {
            this.latitudeMeaningfulDigits = -1;
            this.longitudeMeaningfulDigits = -1;
        }
    }

    // Number of decimal digits that are still meaningful given the location's accuracy
    private static int getMeaningfulDigits(Location location, Location helper, boolean isLatitude) {
        // The reset is needed because the helper may still hold the latitude shifted by the
        // previous call, which would distort the longitude distance.
        helper.set(location);

        if (isLatitude) {
            // The coordinate moves 0.000001 degrees toward zero, so it stays in range even at the
            // ±90 or ±180 edges.
            helper.setLatitude(location.getLatitude() + (location.getLatitude() > 0 ? -0.000001 : +0.000001));
        }
        else {
            helper.setLongitude(location.getLongitude() + (location.getLongitude() > 0 ? -0.000001 : +0.000001));
        }

        // distanceTo returns metres, so this is the length of 0.000001 degrees here, about 0.11 m
        // for latitude near the equator. Examples: 20 m accuracy gives a ratio of about 180, which
        // has three digits, leaving 7 - 3 = 4 decimals. 5 m gives 45, leaving 5 decimals. An
        // accuracy under about 0.11 m gives a ratio below 1 and keeps 7.
        float oneMeterAsFraction = location.distanceTo(helper);
        float meaningfulDigitsAsFloat = location.getAccuracy() / oneMeterAsFraction;

        int meaningfulDigits = 7;
        if (meaningfulDigitsAsFloat >= 1)
            meaningfulDigits -= Integer.toString(Math.round(meaningfulDigitsAsFloat)).length();

        return meaningfulDigits;
    }

    /**
     * Precision and altitude are NaN, so toJson leaves them out.
     */
    public GeoTag(double latitude, double longitude, GeoType gpsType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = gpsType;
        this.timestamp = System.currentTimeMillis();

        altitude = Double.NaN;
        precision = Float.NaN;
        altitude_precision = Float.NaN;
        this.latitudeMeaningfulDigits = -1;
        this.longitudeMeaningfulDigits = -1;
    }

    /**
     * getDouble makes latitude and longitude required and throws JSONException without them. The
     * other keys are optional and default to NaN, Other and 0.
     */
    public GeoTag(JSONObject json) throws JSONException {
        this.latitude = json.getDouble("latitude");
        this.longitude = json.getDouble("longitude");
        this.altitude = json.optDouble("altitude", Double.NaN);
        this.precision = (float)json.optDouble("precision", Double.NaN);
        this.altitude_precision = (float)json.optDouble("altitude_precision", Double.NaN);
        this.type = GeoType.parseServerType(json.optString("type"));
        this.timestamp = json.optLong("timestamp", 0) * 1000; // server time in seconds, internal time in milliseconds
        this.latitudeMeaningfulDigits = -1;
        this.longitudeMeaningfulDigits = -1;
    }

    /**
     * Reverses packBase64. A prefix other than "geo" throws IllegalArgumentException, and the
     * fourth character picks GPS ('G') or GSM ('g'), with any other character throwing
     * RuntimeException. The rest goes through the project's Base64 helper and is read
     * little-endian in the packed order. The packed form carries no time, so the result has
     * timestamp 0 and its decimal counts are -1. Example: a precision short of 123 gives 12.3 m.
     */
    public static GeoTag decodeBase64(String geoTagString) throws IllegalArgumentException {
        if (!geoTagString.startsWith("geo"))
            throw new IllegalArgumentException("does not start with  'geo'");

        GeoType geoType;
        switch (geoTagString.charAt(3)) {
            case 'G':
                geoType = GeoType.GPS;
                break;
            case 'g':
                geoType = GeoType.GSM;
                break;
            default:
                throw new RuntimeException("cant' parse: Bad GetType char: " + geoTagString.charAt(3));
        }

        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(geoTagString.substring(4)))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Dividing undoes the 1e-7-degree scale, but digits past the seventh decimal were already
        // lost to the truncating cast in packBase64.
        double latitude = buffer.getInt() / 10000000.;
        double longitude = buffer.getInt() / 10000000.;
        double altitude = buffer.getFloat();
        short packedPrecision = buffer.getShort();
        short packedAltitudePrecision = buffer.getShort();
        // -1 marks an absent (NaN) precision, as packBase64 writes it.
        float precision = packedPrecision == -1 ? Float.NaN : packedPrecision * 0.1f;
        float altitudePrecision = packedAltitudePrecision == -1 ? Float.NaN : packedAltitudePrecision * 0.1f;
        return new GeoTag(
                latitude,
                longitude,
                precision,
                altitude,
                altitudePrecision,
                geoType,
                0
        );
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("latitude", latitude);
        json.put("longitude", longitude);
        if (!Float.isNaN(precision))
            json.put("precision", precision);
        if (!Double.isNaN(altitude))
            json.put("altitude", altitude);
        if (!Float.isNaN(altitude_precision))
            json.put("altitude_precision", altitude_precision);
        // Fused goes out as gsm and IP as other, the names parseServerType reads back.
        json.put("type", type.toServerType().name().toLowerCase());
        // Milliseconds become whole seconds, dropping the remainder; the JSON constructor
        // multiplies back by 1000.
        json.put("timestamp", timestamp / 1000);

        return json;
    }

    /**
     * On JSONException this logs and returns an empty string instead of throwing.
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            Log.e("io.prover.NetRequest", "toJsonString: ", e);
            return "";
        }
    }

    /**
     * Same as toJsonString but without the timestamp key.
     */
    public String toJsonServerString() {
        try {
            JSONObject json = toJson();
            json.remove("timestamp");
            return json.toString();
        } catch (JSONException e) {
            Log.e("io.prover.NetRequest", "toJsonString: ", e);
            return "";
        }
    }

    /**
     * Little-endian layout: int latitude and longitude in 1e-7 degrees (180 degrees is
     * 1,800,000,000 and fits an int), float altitude, then precision and altitude precision as
     * shorts in tenths of a meter. A short holds up to 3276.7, so larger values are stored as that,
     * and an absent (NaN) precision as -1. Example: 51.5 is stored as 515000000.
     */
    public String packBase64() {
        // 16 bytes: two 4-byte ints, one 4-byte float and two 2-byte shorts, in the order
        // decodeBase64 reads them.
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // The cast truncates toward zero after scaling, so 12.34567891 is stored as 123456789.
        buffer.putInt((int)(latitude * 10000000));
        buffer.putInt((int)(longitude * 10000000));
        buffer.putFloat((float)altitude);
        // Capping before the cast stops a precision of, say, 5000 m (50000 tenths) from wrapping
        // to a negative short.
        buffer.putShort(Float.isNaN(precision) ? -1 : (short) Math.min(precision * 10, Short.MAX_VALUE));
        buffer.putShort(Float.isNaN(altitude_precision) ? -1 : (short) Math.min(altitude_precision * 10, Short.MAX_VALUE));
        // Only GPS is written as 'G'. GSM, Fused, IP and Other all become 'g' and decode as GSM.
        return "geo" + (type == GeoType.GPS ? "G" : "g") + Base64.encodeBase64(buffer.array());
    }

    public boolean hasAltitude() {
        return !Double.isNaN(altitude);
    }

    /**
     * Altitude, when present, is rounded to whole metres and signed. Example: 51.5, -0.12 and
     * altitude 35 with default digits give +51.500000-000.120000+35/.
     */
    public String getIso6709coordinatesString() {
        if (hasAltitude()) {
            return String.format(Locale.US,
                "%s%s%+.0f/",
                getLatitudeIso6709String(),
                getLongitudeIso6709String(),
                altitude
            );
        }
        else {
            return String.format(Locale.US,
                    "%s%s/",
                    getLatitudeIso6709String(),
                    getLongitudeIso6709String()
            );
        }
    }

    private String getLatitudeIso6709String() {
        String latitudeFormat;
        if (latitudeMeaningfulDigits > 0) {
            // The width covers the sign, two integer digits, the point and the decimals, with zero
            // padding. With 4 decimals, 5.5 prints as +05.5000.
            latitudeFormat = "%+0" + (latitudeMeaningfulDigits + 4) + "." + latitudeMeaningfulDigits + "f";
            latitudeFormat = String.format(Locale.US, latitudeFormat, latitude);
        }
        else {
            // Width 10 keeps two zero-padded integer digits with six decimals.
            latitudeFormat = String.format(Locale.US, "%+010.6f", latitude);
        }
        return latitudeFormat;
    }

    private String getLongitudeIso6709String() {
        String longitudeFormat;
        if (longitudeMeaningfulDigits > 0) {
            // One extra width position fits three integer digits, so with 4 decimals -0.12 prints
            // as -000.1200.
            longitudeFormat = "%+0" + (longitudeMeaningfulDigits + 5) + "." + longitudeMeaningfulDigits + "f";
            longitudeFormat = String.format(Locale.US, longitudeFormat, longitude);
        }
        else {
            longitudeFormat = String.format(Locale.US, "%+011.6f", longitude);
        }
        return longitudeFormat;
    }
}
