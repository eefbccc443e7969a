/*
 * Polls the server for the session's verification result until it reports done, then stores the
 * reply in VerifyTaskData. start schedules the first check, each check runs on the main looper
 * after a fixed delay, and each reply that is not done schedules another. The cancelled flag is
 * checked before a request is sent and again when a reply arrives, so cancelling stops the loop at
 * either point.
 */
package io.prover.common.v1.transport.api2.task.verify.step;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.verify.VerifyFileTask;
import io.prover.common.v1.transport.api2.task.verify.VerifyTaskData;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;

public class WaitForVerificationResultStep extends NetworkRequestStep<VerificationResultReply, VerifyTaskData> {
    /**
     * This handler uses the main looper, so the delayed checks and the listener callback run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTimestamp;
    private final VerifyFileTask.OnCheckingVerificationResultListener checkingVerificationResultListener;

    public WaitForVerificationResultStep(ProverTransport transport, VerifyTaskData data,
                                         TaskStep.OnStepDoneListener onStepDoneListener,
                                         TaskStep.OnStepErrorListener stepErrorListener,
                                         VerifyFileTask.OnCheckingVerificationResultListener checkingVerificationResultListener) {
        super(VerifyFileTask.Step.WAIT_FOR_RESULT, transport, data, onStepDoneListener, stepErrorListener);
        this.checkingVerificationResultListener = checkingVerificationResultListener;
    }

    @Override
    public void start() {
        startTimestamp = System.currentTimeMillis();
        postRunCheck();
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, VerificationResultReply result) {
        // A reply that arrives after cancel is dropped, so nothing is written and no further check
        // is scheduled.
        if (cancelled.get()) return;
        if (result.isDone()) {
            data.setVerificationResult(result);
            notifyDone();
        } else {
            // The result is not ready yet, so another check follows after the delay; nothing
            // limits how many rounds run.
            postRunCheck();
        }
    }

    private void postRunCheck() {
        long delay = getDelay();
        handler.postDelayed(() -> {
            if (!cancelled.get()) {
                // The listener is optional and is notified before each request is sent.
                if (checkingVerificationResultListener != null) {
                    checkingVerificationResultListener.onCheckingVerificationResult();
                }
                // Each poll replaces the request field with its newest request.
                request = transport.checkVerificationResult(data.getSessionToken(), networkListener);
            }
        }, delay);
    }

    private long getDelay() {
        // The delay between polls is fixed at 5000 ms. The first check goes out 5 s after start,
        // and a result that takes three rounds arrives no sooner than 15 s after start.
        return 5000;
    }
}
