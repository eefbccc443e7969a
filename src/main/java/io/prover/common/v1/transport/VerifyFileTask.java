/*
 * Runs one file verification against the server: a start request, an optional proof-of-work, the
 * file upload, then repeated result checks until the server stops reporting that it is processing.
 * Each stage's callback stores the next in-flight operation in currentTask, so cancel() can stop
 * whatever is running, and the next callback to see the cancelled flag marks the task done. Result
 * checks are queued on a main-thread Handler after getDelay() milliseconds. Listeners are attached
 * through the chaining setters before start(). start() either begins from scratch or, given an
 * existing verification id, goes straight to checking results; resume() picks up after a cancel.
 */
package io.prover.common.v1.transport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.prover.common.model.IOpenable;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.util.ICancellable;
import io.prover.common.v1.ProofOfWorkSolver;
import io.prover.common.v1.transport.verification.request.VerificationSendFileRequest;
import io.prover.common.v1.transport.verification.responce.VerificationPassReply;
import io.prover.common.v1.transport.verification.responce.VerificationResultReply;
import io.prover.common.v1.transport.verification.responce.VerificationStartReply;

import java.io.File;
import java.math.BigInteger;

import org.json.JSONObject;

public class VerifyFileTask {
    private final ProverTransport transport;
    /**
     * Bound to the main looper, so queued result checks run on the main thread whatever thread
     * calls postRunCheck().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VerificationStartListener verificationStartListener;
    private ProofOfWorkStartListener proofOfWorkStartListener;
    private ProofOfWorkDoneListener proofOfWorkDoneListener;
    private FileUploadProgressListener progressListener;
    private FileUploadedListener uploadedListener;
    private VerificationDoneListener verificationDoneListener;
    private VerifyErrorListener verifyErrorListener;
    private CheckVerificationResultStartListener checkVerificationResultStartListener;
    private VerificationResultPendingListener verificationResultPendingListener;
    /**
     * Latest reply from a result check; resume() uses it to redeliver a final result without
     * asking the server again.
     */
    private VerificationResultReply result;

    /**
     * Handle of the step now in flight, or null between steps; cancel() cancels whatever it holds.
     */
    private ICancellable currentTask;
    private final File file;
    private String verificationIdString;
    /**
     * Identifies the verification for the upload and every result check. It is built from the
     * start or pass reply, or from the id and file in the three-argument constructor; while it is
     * null, refresh() does nothing.
     */
    private VerificationSendFileRequest.RequestData requestData;
    private long startTimestamp;
    /**
     * Set only when a final result arrives, so the elapsed time reads 0 until then.
     */
    private long endTimestamp;
    private long powStartTime;

    /**
     * Volatile so that a cancel() from one thread is seen by callbacks and queued checks running
     * on another.
     */
    private volatile boolean cancelled = false;
    private boolean fileSent;
    private boolean started;
    private boolean done = false;
    /**
     * True from the moment a result check is queued on the handler until it runs; resume() checks
     * it to avoid queuing a second check.
     */
    private boolean requestPosted;
    /**
     * Unlike cancelled, this lets an upload in flight finish but stops any result checks after it.
     */
    private boolean cancelAfterSendFile;

    public VerifyFileTask(Context context, File file) {
        transport = ProverTransport.getInstance(context);
        this.file = file;
    }

    /**
     * With a non-null id the request data is built here, so start() skips the start, proof-of-work
     * and upload steps and checks the result at once; a null id behaves like the two-argument
     * constructor.
     */
    public VerifyFileTask(Context context, File file, String verificationIdString) {
        transport = ProverTransport.getInstance(context);
        this.file = file;
        this.verificationIdString = verificationIdString;
        if (verificationIdString != null) {
            requestData = new VerificationSendFileRequest.RequestData(verificationIdString, file);
        }
    }

    /**
     * Parses the text as a result reply and hands it to onVerificationResult after 1000 ms on the
     * main thread with a null request, the same path a server reply takes; a parse failure is only
     * logged.
     */
    public void doFakeResult(String text) {
        try {
            final VerificationResultReply result = new VerificationResultReply(new JSONObject(text), false);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> onVerificationResult(null, result), 1000);
        } catch (Exception e) {
            Log.e("io.prover.", "onCreate: ", e);
        }
    }


    /**
     * In the else branch the file counts as already uploaded, so the uploaded listener fires
     * synchronously, before the result check is sent. Listeners must be set before this call,
     * because each stage reads them only when it fires.
     */
    public VerifyFileTask start() {
        if (verificationIdString == null) {
            startTimestamp = System.currentTimeMillis();
            currentTask = transport.startVideoVerification(verificationStartNetworkListener);
        } else {
            startTimestamp = System.currentTimeMillis();
            fileSent = true;
            if (uploadedListener != null) {
                uploadedListener.onFileUploaded(file);
            }
            currentTask = transport.checkVideoVerificationResult(requestData, checkVerificationNetworkListener);
        }
        return this;
    }


    /**
     * Every stage listener sends failures to onNetworkError, so an error at any stage ends the
     * task the same way.
     */
    private final INetworkRequestListener<VerificationStartReply> verificationStartNetworkListener = new INetworkRequestListener.Builder<VerificationStartReply>()
            .done(this::onVerificationStart)
            .error(this::onNetworkError)
            .build();

    private final INetworkRequestListener<Boolean> sendFileNetworkListener = new INetworkRequestListener.Builder<Boolean>()
            .done(this::onFileUploadDone)
            .error(this::onNetworkError)
            .build();

    private final INetworkRequestListener<VerificationPassReply> submitPowNetworkListener = new INetworkRequestListener.Builder<VerificationPassReply>()
            .done(this::onProofOfWorkSubmitted)
            .error(this::onNetworkError)
            .build();

    /**
     * Shared by start(), the queued checks and refresh(), so all result replies go through
     * onVerificationResult.
     */
    private final INetworkRequestListener<VerificationResultReply> checkVerificationNetworkListener = new INetworkRequestListener.Builder<VerificationResultReply>()
            .start(this::onCheckVerificationStart)
            .done(this::onVerificationResult)
            .error(this::onNetworkError)
            .build();


    /**
     * started is set even when cancelled. When the reply asks for a pass test, the solver reports
     * back through onProofOfWorkSolved; otherwise the upload begins at once with request data
     * built from the start reply.
     */
    private void onVerificationStart(NetworkRequest request, VerificationStartReply reply) {
        currentTask = null;
        started = true;
        if (cancelled) {
            done = true;
            return;
        }
        verificationIdString = reply.verificationIdString;
        if (verificationStartListener != null) {
            verificationStartListener.onVerificationStart();
        }
        if (reply.needPassTest) {
            powStartTime = System.currentTimeMillis();
            currentTask = new ProofOfWorkSolver().solve(reply, this::onProofOfWorkSolved);
            if (proofOfWorkStartListener != null) {
                proofOfWorkStartListener.onProofOfWorkStart();
            }
        } else {
            requestData = new VerificationSendFileRequest.RequestData(reply, this.file);
            currentTask = transport.videoVerifySendFile(requestData, sendFileNetworkListener, this::onFileUploadProgress);
        }
    }

    /**
     * The submit request is sent before the listener hears the solving time, which is measured
     * from powStartTime: set at 1000 and solved at 3500, it reports 2500.
     */
    private void onProofOfWorkSolved(VerificationStartReply reply, BigInteger pow) {
        currentTask = null;
        if (cancelled) {
            done = true;
            return;
        }
        currentTask = transport.passVideoVerificationPOW(reply, pow, submitPowNetworkListener);
        if (proofOfWorkDoneListener != null) {
            proofOfWorkDoneListener.onProofOfWorkDone(System.currentTimeMillis() - powStartTime);
        }
    }

    /**
     * The pass reply, not the start reply, supplies the request data for the upload here.
     */
    private void onProofOfWorkSubmitted(NetworkRequest request, VerificationPassReply reply) {
        if (cancelled) {
            done = true;
            currentTask = null;
            return;
        }
        requestData = new VerificationSendFileRequest.RequestData(reply, file);
        currentTask = transport.videoVerifySendFile(requestData, sendFileNetworkListener, this::onFileUploadProgress);
    }

    /**
     * fileSent is set before the cancel checks so that a later resume() goes on with result checks
     * instead of uploading again. The first check is queued before the uploaded listener is
     * called.
     */
    private void onFileUploadDone(NetworkRequest request, Boolean success) {
        fileSent = true;
        currentTask = null;
        if (cancelled || cancelAfterSendFile) {
            done = true;
            return;
        }
        postRunCheck();
        if (uploadedListener != null) {
            uploadedListener.onFileUploaded(requestData.file);
        }
    }

    private void onFileUploadProgress(IOpenable iOpenable, long completed, long total) {
        if (progressListener != null) {
            progressListener.onFileUploadProgress(completed, total);
        }
    }

    /**
     * Any stage's error ends the task with no retry: the exception goes to the error listener and
     * done becomes true.
     */
    private void onNetworkError(NetworkRequest request, Exception exception) {
        currentTask = null;
        if (verifyErrorListener != null) {
            verifyErrorListener.onVerifyError(exception);
        }
        done = true;
    }

    /**
     * The reply is stored before the branch so resume() can use it. While the server reports
     * processing, another check is queued after getDelay() and the pending listener fires;
     * otherwise the task is done, endTimestamp is stamped and the done listener receives the
     * reply.
     */
    private void onVerificationResult(NetworkRequest request, VerificationResultReply result) {
        currentTask = null;
        if (cancelled) {
            done = true;
            return;
        }
        this.result = result;
        if (result.processing) {
            postRunCheck();
            if (verificationResultPendingListener != null) {
                verificationResultPendingListener.onVerificationResultPending();
            }
        } else {
            done = true;
            endTimestamp = System.currentTimeMillis();
            if (verificationDoneListener != null) {
                verificationDoneListener.onVerificationDone(result);
            }
        }
    }

    private void onCheckVerificationStart(NetworkRequest request) {
        if (checkVerificationResultStartListener != null) {
            checkVerificationResultStartListener.onCheckingVerificationState();
        }
    }


    /**
     * Does nothing once either cancel flag is set. The runnable checks cancelled again because
     * cancel() may come during the delay, and it clears requestPosted first so resume() can tell
     * that nothing is queued any more.
     */
    private void postRunCheck() {
        if (cancelled || cancelAfterSendFile) {
            return;
        }

        requestPosted = true;

        final Runnable run = () -> {
            requestPosted = false;
            if (!cancelled) {
                currentTask = transport.checkVideoVerificationResult(requestData, VerifyFileTask.this.checkVerificationNetworkListener);
            }
        };

        long delay = getDelay();
        handler.postDelayed(run, delay);

    }

    /**
     * The flag is set before the in-flight step is cancelled, so any callback that still arrives
     * returns early and marks the task done. A check already queued on the handler stays queued
     * but sends nothing once it runs.
     */
    public void cancel() {
        cancelled = true;
        if (currentTask != null) {
            currentTask.cancel();
        }
        currentTask = null;
    }

    /**
     * Start at 10000 and a final result at 42000 give 32000; before a final result, endTimestamp
     * is still 0, which is not above startTimestamp, so the result is 0.
     */
    public long getTimeTookToCompleteRequest() {
        if (endTimestamp <= startTimestamp) {
            return 0;
        }
        return endTimestamp - startTimestamp;
    }

    // Polling interval for result checks; always the fixed interval regardless of elapsed time.
    private long getDelay() {
        final long now = System.currentTimeMillis();
        final long interval = 5 * 1000L;
        final long ongoing = 10 * 1000L;
        final long passed = now - startTimestamp;

        int comparison = passed < ongoing ? -1 : passed == ongoing ? 0 : 1;

        return interval;
    }

    /**
     * Each setter replaces the single listener of its kind and returns this, so the setters can be
     * chained before start().
     */
    public VerifyFileTask onVerificationStart(VerificationStartListener verificationStartListener) {
        this.verificationStartListener = verificationStartListener;
        return this;
    }

    public VerifyFileTask onProfOfWorkStart(ProofOfWorkStartListener proofOfWorkStartListener) {
        this.proofOfWorkStartListener = proofOfWorkStartListener;
        return this;
    }

    public VerifyFileTask onProofOfWorkDone(ProofOfWorkDoneListener proofOfWorkDoneListener) {
        this.proofOfWorkDoneListener = proofOfWorkDoneListener;
        return this;
    }

    public VerifyFileTask onUploadProgress(FileUploadProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public VerifyFileTask onUploaded(FileUploadedListener uploadedListener) {
        this.uploadedListener = uploadedListener;
        return this;
    }

    public VerifyFileTask onDone(VerificationDoneListener verificationDoneListener) {
        this.verificationDoneListener = verificationDoneListener;
        return this;
    }

    public VerifyFileTask onError(VerifyErrorListener verifyErrorListener) {
        this.verifyErrorListener = verifyErrorListener;
        return this;
    }

    public VerifyFileTask setCheckVerificationResultStartListener(CheckVerificationResultStartListener checkVerificationResultStartListener) {
        this.checkVerificationResultStartListener = checkVerificationResultStartListener;
        return this;
    }

    public VerifyFileTask setVerificationResultPendingListener(VerificationResultPendingListener verificationResultPendingListener) {
        this.verificationResultPendingListener = verificationResultPendingListener;
        return this;
    }

    public interface VerificationStartListener {
        void onVerificationStart();
    }

    public interface ProofOfWorkStartListener {
        void onProofOfWorkStart();
    }

    public interface ProofOfWorkDoneListener {
        void onProofOfWorkDone(long duartion);
    }

    public interface VerificationDoneListener {
        void onVerificationDone(VerificationResultReply result);
    }

    /**
     * Sends one result check at once; its reply goes through onVerificationResult, which queues
     * further checks while the server still reports processing.
     */
    public void refresh() {
        if (requestData != null) {
            currentTask = transport.checkVideoVerificationResult(requestData, VerifyFileTask.this.checkVerificationNetworkListener);
        }
    }

    public VerifyFileTask onCheckPendingkRequestEnd() {

        return this;
    }

    public interface CheckVerificationResultStartListener {
        void onCheckingVerificationState();
    }

    public interface VerificationResultPendingListener {
        void onVerificationResultPending();
    }


    public interface FileUploadProgressListener {
        void onFileUploadProgress(long completed, long total);
    }

    public interface FileUploadedListener {
        void onFileUploaded(File file);
    }

    public interface VerifyErrorListener {
        void onVerifyError(Exception exception);
    }

    /**
     * Null until the start reply arrives unless the constructor was given an id; resume() clears
     * it when it starts over.
     */
    public String getVerificationIdString() {
        return verificationIdString;
    }

    /**
     * Becomes true after an error, after a final result, or when a stage callback finds the task
     * cancelled; cancel() alone does not set it.
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Only sets the flag: the upload goes on, but no result checks follow until resume() clears
     * it.
     */
    public void cancelAfterSendFile() {
        cancelAfterSendFile = true;
    }

    /**
     * Acts only after cancel() or cancelAfterSendFile(), and only when no request is in flight or
     * queued; a queued poll goes on by itself. It redelivers a final result, resumes polling after
     * a completed upload, or starts over.
     */
    public void resume() {
        if (cancelAfterSendFile || cancelled) {
            cancelAfterSendFile = false;
            cancelled = false;
            if (currentTask == null && !requestPosted) {
                if (result != null && !result.processing) {
                    if (verificationDoneListener != null) {
                        verificationDoneListener.onVerificationDone(result);
                    }
                } else if (fileSent && requestData != null) {
                    if (uploadedListener != null) {
                        uploadedListener.onFileUploaded(requestData.file);
                    }
                    postRunCheck();
                } else {
                    // Clearing the id makes start() take the fresh-start branch rather than check
                    // results with old request data.
                    verificationIdString = null;
                    start();
                }
            }
        }
    }
}
