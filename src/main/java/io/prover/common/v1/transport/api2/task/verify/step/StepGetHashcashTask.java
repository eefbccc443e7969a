/*
 * Fetches a hashcash task from the server and stores the parsed HashCashTask in VerifyTaskData,
 * where the solving step reads it.
 */
package io.prover.common.v1.transport.api2.task.verify.step;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.model.task.NetworkRequestStep;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.verify.VerifyFileTask;
import io.prover.common.v1.transport.api2.task.verify.VerifyTaskData;
import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;

public class StepGetHashcashTask extends NetworkRequestStep<HashCashTask, VerifyTaskData> {
    public StepGetHashcashTask(ProverTransport transport, VerifyTaskData data,
                               TaskStep.OnStepDoneListener onStepDoneListener,
                               TaskStep.OnStepErrorListener stepErrorListener) {
        super(VerifyFileTask.Step.GET_HASHCASH_TASK, transport, data, onStepDoneListener, stepErrorListener);
    }

    @Override
    public void start() {
        // Unlike the other network steps, this one reads nothing from data, so it can run before a
        // hash, a hashcash or a session token exists.
        request = transport.getVerificationHashcashTask(networkListener);
    }

    @Override
    protected void onNetworkRequestDone(NetworkRequest request, HashCashTask hashCashTask) {
        // The task is stored before notifyDone, so the next step finds it in data.
        data.setHashcashTask(hashCashTask);
        notifyDone();
    }
}
