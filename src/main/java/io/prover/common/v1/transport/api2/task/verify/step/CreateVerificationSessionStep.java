/*
 * Opens a verification session on the server by sending the file's name and the solved hashcash,
 * then stores the returned session token in VerifyTaskData for the steps that follow.
 */
package io.prover.common.v1.transport.api2.task.verify.step;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.verify.VerifyFileTask;
import io.prover.common.v1.transport.api2.task.verify.VerifyTaskData;

public class CreateVerificationSessionStep extends NetworkRequestStep<String, VerifyTaskData> {
    public CreateVerificationSessionStep(ProverTransport transport, VerifyTaskData data, TaskStep.OnStepDoneListener onStepDoneListener, TaskStep.OnStepErrorListener stepErrorListener) {
        super(VerifyFileTask.Step.START_VERIFICATION_SESSION, transport, data, onStepDoneListener, stepErrorListener);
    }

    @Override
    public void start() {
        // data.getHashcash() must already be set when this runs; the returned request is kept in
        // the inherited request field.
        request = transport.startVerificationSession(data.getFile().getName(), data.getHashcash(), networkListener);
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, String sessionToken) {
        // The token is saved before notifyDone so the next step can read it.
        data.setSessionToken(sessionToken);
        notifyDone();
    }
}
