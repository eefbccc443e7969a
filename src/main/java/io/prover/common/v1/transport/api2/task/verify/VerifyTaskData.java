/*
 * Accumulates everything a verification run produces: the file's hash, the hashcash puzzle and its
 * solution, the session token, the upload flag, the verdict and an error. VerifyFileTask checks
 * which fields are still null to choose its next step, so filling a field marks that step
 * finished.
 */
package io.prover.common.v1.transport.api2.task.verify;

import io.prover.common.model.IOpenable;
import io.prover.common.util.Base64;
import io.prover.common.v1.model.task.ITaskData;
import io.prover.common.v1.transport.api2.hashcash.HashCash;
import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;

public class VerifyTaskData implements ITaskData<VerificationResultReply> {
    private final IOpenable file;
    /**
     * Derived from hash in setHash; nothing else in this class assigns it.
     */
    private String hashString;
    private byte[] hash;
    private HashCash hashcash;
    private String sessionToken;
    private VerificationResultReply verificationResult;
    private Exception error;
    private HashCashTask hashCashTask;
    private boolean fileUploaded;

    public VerifyTaskData(IOpenable file) {
        this.file = file;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public void setHashcashTask(HashCashTask hashCashTask) {
        this.hashCashTask = hashCashTask;
    }

    public HashCashTask getHashCashTask() {
        return hashCashTask;
    }

    public IOpenable getFile() {
        return file;
    }

    public String getHashString() {
        return hashString;
    }

    /**
     * Stores the raw digest and its text form, made by Base64.encodeHex, together so the two
     * cannot disagree.
     */
    public void setHash(byte[] hash) {
        this.hash = hash;
        hashString = Base64.encodeHex(hash);
    }

    public HashCash getHashcash() {
        return hashcash;
    }

    public void setHashcash(HashCash hashcash) {
        this.hashcash = hashcash;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public boolean isFileUploaded() {
        return fileUploaded;
    }

    public void setFileUploaded(boolean fileUploaded) {
        this.fileUploaded = fileUploaded;
    }

    @Override
    public VerifyTaskData reset() {
        // Keeps only the file and its hash, so a reset run skips hashing but fetches a new puzzle,
        // session, upload and verdict.
        VerifyTaskData ret = new VerifyTaskData(file);
        ret.hash = hash;
        ret.hashString = hashString;
        return ret;
    }

    public VerificationResultReply getVerificationResult() {
        return verificationResult;
    }

    public void setVerificationResult(VerificationResultReply reply) {
        verificationResult = reply;
    }

    @Override
    public VerificationResultReply getResult() {
        return verificationResult;
    }

    public void setCertificateUrl(String certificateUrl) {
        // Does nothing when there is no verdict yet. Otherwise the reply is replaced by a new one
        // built from the old reply and the URL.
        if (verificationResult != null)
            verificationResult = new VerificationResultReply(verificationResult, certificateUrl);
    }
}
