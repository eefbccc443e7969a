/*
 * Sends the hash-submission order for the task's offer, digest and geo tag. When the network
 * request completes, it marks the order as sent, so the task can move on to waiting for the
 * result.
 */
package io.prover.common.v1.transport.api2.task.uploadhash;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.order.OrderStep;
import io.prover.common.v1.transport.model.IOfferResult;

class SubmitHashStep extends NetworkRequestStep<IOfferResult, SubmitHashData> {

    SubmitHashStep(ProverTransport transport, SubmitHashData data, TaskStep.OnStepDoneListener listener, TaskStep.OnStepErrorListener errorListener) {
        super(OrderStep.SEND_REQUEST, transport, data, listener, errorListener);
    }

    @Override
    public void start() {
        requestRunning = true;
        request = transport.orderSubmitHashTransaction(data.getOffer(), data.getDigest(), data.getGeoTag(), networkListener);
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, IOfferResult result) {
        // The flag is set before notifyDone, so that OrderTask's getNextUnfinishedStep yields
        // WAIT_FOR_RESULT instead of SEND_REQUEST again.
        data.setRequestSent(true);
        notifyDone();
    }
}
