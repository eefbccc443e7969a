/*
 * Uploads the task's file to the server under the current session token and marks the file as
 * uploaded in VerifyTaskData once the server replies. Upload progress goes straight to the
 * listener passed at construction.
 */
package io.prover.common.v1.transport.api2.task.verify.step;

import io.prover.common.transport.base.CountingRequestBody;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.verify.VerifyFileTask;
import io.prover.common.v1.transport.api2.task.verify.VerifyTaskData;

public class UploadFileStep extends NetworkRequestStep<String, VerifyTaskData> {
    /**
     * This listener is handed unchanged to the transport each time start runs.
     */
    private final CountingRequestBody.UploadProgressListener progressListener;

    public UploadFileStep(ProverTransport transport, VerifyTaskData data, TaskStep.OnStepDoneListener onStepDoneListener,
                          TaskStep.OnStepErrorListener stepErrorListener, CountingRequestBody.UploadProgressListener progressListener) {
        super(VerifyFileTask.Step.UPLOAD_FILE, transport, data, onStepDoneListener, stepErrorListener);
        this.progressListener = progressListener;
    }

    @Override
    public void start() {
        // Needs the session token that an earlier step stored in data; the request handle is kept
        // in the inherited field.
        request = transport.verificationUploadFile(data.getFile(), data.getSessionToken(), networkListener, progressListener);
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, String response) {
        // The response string is ignored; only the uploaded flag is recorded, and it is set before
        // notifyDone.
        data.setFileUploaded(true);
        notifyDone();
    }
}
