/*
 * Polls the server for the order result until the reply is no longer pending, then stores it in
 * the shared data and reports the step done. Each poll is posted to the main looper after a delay,
 * and polling stops once the step is cancelled.
 */
package io.prover.common.v1.transport.api2.task.uploadhash;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.transport.IPostFileHashOrderResult;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.order.OrderStep;
import io.prover.common.v1.transport.model.IOfferResult;

class WaitForHashConfirmedPlaced extends NetworkRequestStep<IOfferResult, SubmitHashData> {
    private static final int DELAY_FILE_HASH = 5000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in start; getDelay measures the elapsed time from it.
     */
    private long startTimestamp;

    WaitForHashConfirmedPlaced(ProverTransport transport, SubmitHashData data, TaskStep.OnStepDoneListener listener, TaskStep.OnStepErrorListener errorListener) {
        super(OrderStep.WAIT_FOR_RESULT, transport, data, listener, errorListener);
    }

    @Override
    public void start() {
        startTimestamp = System.currentTimeMillis();
        postRunCheck();
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, IOfferResult result) {
        requestRunning = false;
        // A pending reply schedules another poll instead of finishing the step.
        if (result.isStillPending())
            postRunCheck();
        else {
            data.setResult((IPostFileHashOrderResult) result);
            notifyDone();
        }
    }

    private void postRunCheck() {
        if (cancelled.get())
            return;
        handler.postDelayed(() -> {
            // Checked again inside the posted runnable, because a cancel can arrive while the
            // delay is still pending.
            if (!cancelled.get()) {
                requestRunning = true;
                request = transport.getOrderResult(data.getOffer(), null, networkListener);
            }
        }, getDelay());
    }

    private long getDelay() {
        // Waits 10 s between polls during the first minute and 5 s after that. For example, 30 s
        // in gives a 10 s wait, and 90 s in gives a 5 s wait.
        return System.currentTimeMillis() - startTimestamp < 60_000 ? 10_000 : DELAY_FILE_HASH;
    }
}
