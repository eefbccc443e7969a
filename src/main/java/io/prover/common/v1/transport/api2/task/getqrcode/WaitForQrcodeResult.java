/*
 * Second step of the QR-code order: it polls transport.getOrderResult on the main looper until the
 * reply is no longer pending, then stores the QR-code bytes in the data and finishes. Polls come
 * every 2 s during the first 10 s after start and every 10 s after that. Network errors do not end
 * the step; each one schedules another poll.
 */
package io.prover.common.v1.transport.api2.task.getqrcode;

import android.os.Handler;
import android.os.Looper;

import io.prover.clapperboard.QrCodeOrderData;
import io.prover.common.transport.IQrCodeOrderResult;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.order.OrderStep;
import io.prover.common.v1.transport.model.IOfferResult;

class WaitForQrcodeResult extends NetworkRequestStep<IOfferResult, QrcodeOrderData> {
    static final int STEP = OrderStep.WAIT_FOR_RESULT;

    // first seconds we check for result in a faster rate
    private static final int DELAY_SMALL = 2 * 1000;
    /**
     * Serves both as the length of the fast window and as the slow interval.
     */
    private static final int DELAY = 10 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTimestamp;

    WaitForQrcodeResult(ProverTransport transport, QrcodeOrderData data, TaskStep.OnStepDoneListener stepDoneListener, TaskStep.OnStepErrorListener errorListener) {
        super(STEP, transport, data, stepDoneListener, errorListener);
    }

    @Override
    public void start() {
        startTimestamp = System.currentTimeMillis();
        postRunCheck();
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, IOfferResult result) {
        requestRunning = false;

        // A pending reply schedules another poll. Otherwise the reply must be an
        // IQrCodeOrderResult, since it is cast without a check.
        if (result.isStillPending()) {
            postRunCheck();
        } else {
            IQrCodeOrderResult orderResult = (IQrCodeOrderResult) result;
            // Wraps the bytes with the message and offer id in the same result type the task's
            // fake path produces.
            QrCodeOrderData resultData = new QrCodeOrderData(data.getMessage(), orderResult.getQrCodeBytes(), data.getOffer().offerId());
            data.setResult(resultData);
            notifyDone();
        }
    }

    @Override
    protected void onNetworkError(NetworkRequest request, Exception e) {
        // Retries instead of reporting the error, so a failing network keeps polling at the
        // current interval until the step is cancelled.
        if (!cancelled.get()) {
            postRunCheck();
        }
    }

    private void postRunCheck() {
        // Cancellation is checked before posting and again when the delay ends, so a cancel during
        // the wait sends no further request.
        if (!cancelled.get()) {
            handler.postDelayed(() -> {
                if (!cancelled.get()) {
                    requestRunning = true;
                    request = transport.getOrderResult(data.getOffer(), data.getMessage(), networkListener);
                }
            }, getDelay());
        }
    }

    private long getDelay() {
        // Measured when the poll is scheduled: a reply 9 s after start gives a 2 s delay, and one
        // at 12 s gives 10 s.
        return System.currentTimeMillis() - startTimestamp < DELAY ? DELAY_SMALL: DELAY;
    }
}
