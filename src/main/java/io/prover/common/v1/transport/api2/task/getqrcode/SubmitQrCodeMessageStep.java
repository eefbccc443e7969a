/*
 * First step of the QR-code order: it sends the offer and message once through ProverTransport and
 * finishes as soon as that request completes.
 */
package io.prover.common.v1.transport.api2.task.getqrcode;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.order.OrderStep;
import io.prover.common.v1.transport.model.IOfferResult;

class SubmitQrCodeMessageStep extends NetworkRequestStep<IOfferResult, QrcodeOrderData> {
    static final int STEP = OrderStep.SEND_REQUEST;

    SubmitQrCodeMessageStep(ProverTransport transport, QrcodeOrderData data,
                            TaskStep.OnStepDoneListener stepDoneListener, TaskStep.OnStepErrorListener errorListener) {
        super(STEP, transport, data, stepDoneListener, errorListener);
    }

    @Override
    public void start() {
        requestRunning = true;
        // The returned request is kept in the inherited field, next to the requestRunning flag set
        // just above.
        request = transport.orderQrCodeTransaction(data.getOffer(), data.getMessage(), networkListener);
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, IOfferResult result) {
        // The reply itself is ignored. Marking the request sent records it in the data, which
        // toJson saves under "s".
        data.setRequestSent(true);
        notifyDone();
    }
}
