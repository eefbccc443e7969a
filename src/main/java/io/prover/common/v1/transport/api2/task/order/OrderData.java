/*
 * Holds the offer an order is placed against, and a flag that records whether the order request
 * has been sent. Subclasses add the payload and the result.
 */
package io.prover.common.v1.transport.api2.task.order;

import io.prover.common.v1.model.task.ITaskData;
import io.prover.common.v1.transport.model.IOffer;

public abstract class OrderData<D> implements ITaskData<D> {
    private final IOffer offer;
    /**
     * The send step sets this once its request finishes, and OrderTask reads it to choose between
     * sending and waiting.
     */
    private boolean orderRequestSent;

    public OrderData(IOffer offer) {
        this.offer = offer;
    }

    public IOffer getOffer() {
        return offer;
    }


    public boolean isOrderRequestSent() {
        return orderRequestSent;
    }

    public void setRequestSent(boolean orderRequestSent) {
        this.orderRequestSent = orderRequestSent;
    }
}
