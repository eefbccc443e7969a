/*
 * Anything that carries an IOffer, read through getOffer.
 */
package io.prover.common.v1.transport.model;

public interface IOfferHolder {
    IOffer getOffer();
}
