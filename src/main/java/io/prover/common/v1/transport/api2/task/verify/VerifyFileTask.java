/*
 * Verifies a file against the server through a chain of steps: hash the file, fetch a hashcash
 * puzzle, solve it, open a verification session, upload the file, wait for the verdict and, when
 * the reply asks for it, fetch a certificate URL. Each step writes its output into the shared
 * VerifyTaskData. getNextUnfinishedStep picks the next step by checking which fields are still
 * empty, so progress follows the data rather than a counter. Errors are judged per step to decide
 * whether a retry is allowed. The upload-progress and result-polling listeners are handed to the
 * steps that use them.
 */
package io.prover.common.v1.transport.api2.task.verify;

import android.content.Context;

import io.prover.common.model.IOpenable;
import io.prover.common.transport.base.CountingRequestBody;
import io.prover.common.v1.model.task.Task;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.exception.Error409;
import io.prover.common.v1.transport.api2.exception.NotFoundException;
import io.prover.common.v1.transport.api2.exception.WrongHashCashException;
import io.prover.common.v1.transport.api2.task.verify.step.CalculateFileHashStep;
import io.prover.common.v1.transport.api2.task.verify.step.CreateVerificationSessionStep;
import io.prover.common.v1.transport.api2.task.verify.step.GetCertificateUrlStep;
import io.prover.common.v1.transport.api2.task.verify.step.SolveHashcashStep;
import io.prover.common.v1.transport.api2.task.verify.step.StepGetHashcashTask;
import io.prover.common.v1.transport.api2.task.verify.step.UploadFileStep;
import io.prover.common.v1.transport.api2.task.verify.step.WaitForVerificationResultStep;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VerifyFileTask extends Task<VerifyTaskData> {
    private final ProverTransport transport;
    private CountingRequestBody.UploadProgressListener uploadProgressListener;
    private OnCheckingVerificationResultListener checkingVerificationResultListener;

    public VerifyFileTask(Context context, IOpenable file, String sessionToken) {
        super(new VerifyTaskData(file));
        this.transport = ProverTransport.getInstance(context);
        // A given token marks the file as uploaded, so an uncancelled task starts at
        // WAIT_FOR_RESULT and skips hashing, hashcash, session and upload.
        if (sessionToken != null) {
            data.setSessionToken(sessionToken);
            data.setFileUploaded(true);
        }
    }

    @Override
    protected TaskStep<VerifyTaskData> getStepTask(int stepNumber) {
        // Each call builds a new step object bound to this task's data and callbacks. READY, DONE
        // and unknown numbers reach the default branch and throw.
        switch (stepNumber) {
            case Step.CALCULATE_FILE_HASH:
                return new CalculateFileHashStep(data, this::onStepDone, this::onStepError);
            case Step.GET_HASHCASH_TASK:
                return new StepGetHashcashTask(transport, data, this::onStepDone, this::onStepError);
            case Step.SOLVE_HASHCASH:
                return new SolveHashcashStep(data, this::onStepDone, this::onStepError);
            case Step.START_VERIFICATION_SESSION:
                return new CreateVerificationSessionStep(transport, data, this::onStepDone, this::onStepError);
            case Step.UPLOAD_FILE:
                return new UploadFileStep(transport, data, this::onStepDone, this::onStepError, this::onUploadProgress);
            case Step.WAIT_FOR_RESULT:
                // The polling listener is captured when this step is built, so
                // checkingVerification only affects wait steps created after it is called.
                return new WaitForVerificationResultStep(transport, data, this::onStepDone, this::onStepError, checkingVerificationResultListener);
            case Step.GET_CERTIFICATE:
                return new GetCertificateUrlStep(transport, data, this::onStepDone, this::onStepError);
            default:
                throw new IllegalArgumentException("Not implemented for step: " + stepNumber);
        }
    }

    @Override
    protected int getNextUnfinishedStep() {
        // A cancelled task reports READY, step number 0.
        if (cancelled)
            return Step.READY;
        // Once the file is uploaded, only the verdict and certificate phases remain, whatever the
        // earlier fields hold.
        if (data.isFileUploaded()) {
            // After cancelAfterSendFile, the task stops at READY instead of polling for the
            // verdict.
            if (cancelAfterSend)
                return Step.READY;
            VerificationResultReply result = data.getVerificationResult();
            if (result == null)
                return Step.WAIT_FOR_RESULT;
            // The certificate step follows the verdict only when the reply asks for it; otherwise
            // the task is done.
            if (result.shouldDownloadCertificateUrl())
                return Step.GET_CERTIFICATE;
            return Step.DONE;
        }
        // The checks run in chain order, and the first missing field picks the step. For example,
        // a hash with no hashcash task yet gives GET_HASHCASH_TASK.
        if (data.getHashString() == null)
            return Step.CALCULATE_FILE_HASH;
        if (data.getHashCashTask() == null)
            return Step.GET_HASHCASH_TASK;
        if (data.getHashcash() == null)
            return Step.SOLVE_HASHCASH;
        if (data.getSessionToken() == null)
            return Step.START_VERIFICATION_SESSION;
        if (!data.isFileUploaded())
            return Step.UPLOAD_FILE;
        return Step.DONE;
    }

    @Override
    protected boolean isErrorRecoverable(TaskStep task, Exception e) {
        // Recoverability is decided by step number. Hashing, puzzle fetching, waiting, READY and
        // DONE always allow a retry, and solving never does.
        switch (task.getStep()) {
            case Step.READY:
            case Step.CALCULATE_FILE_HASH:
            case Step.GET_HASHCASH_TASK:
                return true;
            case Step.SOLVE_HASHCASH:
                // TODO we can retry, for the first time, in some cases.
                return false;
            case Step.START_VERIFICATION_SESSION:
                // A WrongHashCashException is final for the session step; any other error there is
                // retryable.
                return !(e instanceof WrongHashCashException);
            case Step.UPLOAD_FILE:
                // Upload failures are final only for NotFoundException and Error409; any other
                // upload error is retryable.
                return !(e instanceof NotFoundException) && !(e instanceof Error409);
            case Step.WAIT_FOR_RESULT:
            case Step.DONE:
                return true;
        }
        // GET_CERTIFICATE and unknown step numbers fall through to here and are not recoverable.
        return false;
    }

    public void cancelAfterSendFile() {
        cancelAfterSend = true;
        // Only a wait step in progress is cancelled. Other steps keep going, and after the upload
        // getNextUnfinishedStep returns READY.
        if (currentStepTask != null)
            if (currentStepTask.getStep() == Step.WAIT_FOR_RESULT) {
                currentStepTask.cancel();
            }
    }

    /**
     * Forwards the upload step's progress to the listener set through onUploadProgress, if there
     * is one. The field is read on each callback, so a listener set later still receives progress.
     */
    private void onUploadProgress(IOpenable file, long wrote, long total) {
        if (uploadProgressListener != null)
            uploadProgressListener.onRequestProgress(file, wrote, total);
    }

    public VerifyFileTask onUploadProgress(CountingRequestBody.UploadProgressListener l) {
        uploadProgressListener = l;
        return this;
    }

    public VerifyFileTask checkingVerification(OnCheckingVerificationResultListener l) {
        checkingVerificationResultListener = l;
        return this;
    }

    /**
     * This override and the next two only narrow the return type, so calls chain on
     * VerifyFileTask.
     */
    @Override
    public VerifyFileTask start() {
        return (VerifyFileTask) super.start();
    }

    @Override
    public VerifyFileTask onStepDone(OnStepDoneListener<VerifyTaskData> l) {
        return (VerifyFileTask) super.onStepDone(l);
    }

    @Override
    public VerifyFileTask onError(OnVerificationErrorCallback l) {
        return (VerifyFileTask) super.onError(l);
    }

    public interface OnCheckingVerificationResultListener {
        void onCheckingVerificationResult();
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Step {
        int READY = 0;
        int CALCULATE_FILE_HASH = 1;
        int GET_HASHCASH_TASK = 2;
        int SOLVE_HASHCASH = 3;
        int START_VERIFICATION_SESSION = 4;
        int UPLOAD_FILE = 5;
        int WAIT_FOR_RESULT = 6;
        int GET_CERTIFICATE = 7;
        int DONE = Integer.MAX_VALUE;
    }
}
