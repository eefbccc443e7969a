/*
 * Asks the server for the certificate URL of the current verification session and saves it in
 * VerifyTaskData, which completes the step.
 */
package io.prover.common.v1.transport.api2.task.verify.step;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.verify.VerifyFileTask;
import io.prover.common.v1.transport.api2.task.verify.VerifyTaskData;

public class GetCertificateUrlStep extends NetworkRequestStep<String, VerifyTaskData> {

    public GetCertificateUrlStep(ProverTransport transport, VerifyTaskData data, TaskStep.OnStepDoneListener onStepDoneListener, TaskStep.OnStepErrorListener stepErrorListener) {
        super(VerifyFileTask.Step.GET_CERTIFICATE, transport, data, onStepDoneListener, stepErrorListener);
    }

    @Override
    public void start() {
        // Reads the session token that a previous step stored in data; the request handle goes
        // into the inherited field.
        request = transport.getVerificationCertificateUrl(data.getSessionToken(), networkListener);
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, String url) {
        // The URL is stored before notifyDone, so listeners that react to completion can read it
        // from data.
        data.setCertificateUrl(url);
        notifyDone();
    }
}
