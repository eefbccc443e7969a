/*
 * Combines a pending reply with access to its offer and adds no methods of its own.
 */
package io.prover.common.v1.transport.model;

import io.prover.common.enterprise.transport.response.IPendingReply;

public interface IOfferResult extends IPendingReply, IOfferHolder {

}
