/*
 * Second step of the swype code order, polling transport.getSwypeCode on the main looper every 2 s
 * for the first 10 s after start and every 10 s after that. Unlike the QR-code wait step, it does
 * not override onNetworkError, so network errors go to NetworkRequestStep's handling instead of
 * being retried here.
 */
package io.prover.common.v1.transport.api2.task.getswypefull;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.transport.ISwypeCodeOrderResult;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.order.OrderStep;
import io.prover.common.v1.transport.model.IOfferResult;

/**
 * Step 2 polls the swype code until it is no longer pending, then stores it as the swype code
 * result.
 */
class WaitForSwypeFullResult extends NetworkRequestStep<IOfferResult, GetSwypeFullData> {
    static final int STEP = OrderStep.WAIT_FOR_RESULT;

    // first seconds we check for result in a faster rate
    private static final int DELAY_SMALL = 2 * 1000;
    /**
     * Serves both as the length of the fast window and as the slow interval.
     */
    private static final int DELAY = 10 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTimestamp;

    WaitForSwypeFullResult(ProverTransport transport, GetSwypeFullData data, TaskStep.OnStepDoneListener stepDoneListener, TaskStep.OnStepErrorListener errorListener) {
        super(STEP, transport, data, stepDoneListener, errorListener);
    }

    @Override
    public void start() {
        // Records the time that getDelay measures against, so the first poll waits 2 s.
        startTimestamp = System.currentTimeMillis();
        postRunCheck();
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, IOfferResult result) {
        requestRunning = false;

        if (result.isStillPending()) {
            postRunCheck();
        } else {
            // A finished reply must be an ISwypeCodeOrderResult, since it is cast without a check,
            // and it is stored as it is.
            data.setResult((ISwypeCodeOrderResult) result);
            notifyDone();
        }
    }

    private void postRunCheck() {
        // Cancellation is checked before posting and again when the delay ends, so a cancel during
        // the wait sends no further request.
        if (!cancelled.get()) {
            handler.postDelayed(() -> {
                if (!cancelled.get()) {
                    requestRunning = true;
                    request = transport.getSwypeCode(data.getOffer(), networkListener);
                }
            }, getDelay());
        }
    }

    private long getDelay() {
        // Measured when the poll is scheduled: 9 s after start gives 2 s, and 12 s gives 10 s.
        return System.currentTimeMillis() - startTimestamp < DELAY ? DELAY_SMALL: DELAY;
    }
}
