/*
 * Input for an order: a message, a GeoTag and a digest.
 */
package io.prover.common.transport;

import io.prover.common.transport.model.GeoTag;

public interface IOrderData {
    String getMessage();
    GeoTag getGeoTag();
    byte[] getDigest();
}
