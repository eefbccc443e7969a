/*
 * First step of the swype code order: it asks ProverTransport to order a swype code for the offer
 * and finishes once that request completes, without reading the reply.
 */
package io.prover.common.v1.transport.api2.task.getswypefull;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.order.OrderStep;
import io.prover.common.v1.transport.model.IOfferResult;

class RequestSwypeFullStep extends NetworkRequestStep<IOfferResult, GetSwypeFullData> {
    static final int STEP = OrderStep.SEND_REQUEST;

    RequestSwypeFullStep(ProverTransport transport, GetSwypeFullData data,
                         TaskStep.OnStepDoneListener stepDoneListener, TaskStep.OnStepErrorListener errorListener) {
        super(STEP, transport, data, stepDoneListener, errorListener);
    }

    @Override
    public void start() {
        requestRunning = true;
        // Only the offer is sent; unlike the QR-code step, there is no message.
        request = transport.orderSwypeFullTransaction(data.getOffer(), networkListener);
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, IOfferResult result) {
        // Marks the order as sent in the shared data before notifying that the step is done.
        data.setRequestSent(true);
        notifyDone();
    }
}
