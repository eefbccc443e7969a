/*
 * Solves the hashcash puzzle for this file and stores the resulting HashCash in VerifyTaskData,
 * where the session-creation step reads it. HashCashSolver reports back through onSolved or
 * notifyError, which are passed to it as method references.
 */
package io.prover.common.v1.transport.api2.task.verify.step;

import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.hashcash.HashCash;
import io.prover.common.v1.transport.api2.hashcash.HashCashQuestion;
import io.prover.common.v1.transport.api2.hashcash.HashCashSolver;
import io.prover.common.v1.transport.api2.task.verify.VerifyFileTask;
import io.prover.common.v1.transport.api2.task.verify.VerifyTaskData;

public class SolveHashcashStep extends TaskStep<VerifyTaskData> {
    private final HashCashSolver solver;

    public SolveHashcashStep(VerifyTaskData data, OnStepDoneListener onStepDoneListener, OnStepErrorListener stepErrorListener) {
        super(VerifyFileTask.Step.SOLVE_HASHCASH, data, onStepDoneListener, stepErrorListener);
        solver = new HashCashSolver(this::onSolved, this::notifyError);
    }

    @Override
    public void start() {
        // Both the hashcash task and the hash string must already be in data when this runs.
        solver.solve(data.getHashCashTask(), data.getHashString());
    }

    @Override
    public void cancel() {
        solver.cancel();
    }

    /**
     * The question argument is not used; only the solved HashCash is kept, and notifyDone follows.
     */
    private void onSolved(HashCashQuestion question, HashCash hashCash) {
        data.setHashcash(hashCash);
        notifyDone();
    }
}
