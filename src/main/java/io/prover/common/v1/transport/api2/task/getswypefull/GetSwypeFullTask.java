/*
 * Runs a swype code order as a two-step OrderTask. RequestSwypeFullStep orders the code for the
 * offer, and WaitForSwypeFullResult then polls until it arrives and stores it in GetSwypeFullData.
 * After a step error, doNextStep runs again 5 s later unless the task is cancelled. postFake picks
 * a random code from Const.FAKE_SWYPES and reports completion on the main thread after the given
 * delay.
 */
package io.prover.common.v1.transport.api2.task.getswypefull;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.Const;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.services.responce.SwypeCodeOrderResult;
import io.prover.common.v1.transport.api2.task.order.OrderTask;
import io.prover.common.v1.transport.model.IOffer;

public class GetSwypeFullTask extends OrderTask<GetSwypeFullData> {

    public GetSwypeFullTask(ProverTransport transport, IOffer offer) {
        super(new GetSwypeFullData(offer));

        this.transport = transport;
    }

    @Override
    protected TaskStep<GetSwypeFullData> getStepTask(int step) {
        // Any other step number yields null.
        switch (step) {
            case RequestSwypeFullStep.STEP:
                return new RequestSwypeFullStep(transport, data, this::onStepDone, this::onStepError);
            case WaitForSwypeFullResult.STEP:
                return new WaitForSwypeFullResult(transport, data, this::onStepDone, this::onStepError);
        }

        return null;
    }

    /**
     * Final and assigned in the constructor, although it is declared after getStepTask.
     */
    private final ProverTransport transport;

    @Override
    public int getAction() {
        return 0;
    }

    @Override
    protected void onStepError(TaskStep<GetSwypeFullData> step, Exception e) {
        // The base handling runs first, and only then is the retry of doNextStep posted on the
        // main looper.
        super.onStepError(step, e);

        if(!cancelled) {
            new Handler(Looper.getMainLooper()).postDelayed(this::doNextStep, 5000);
        }
    }

    @Override
    public GetSwypeFullTask postFake(long timeToComplete) {
        // Math.random() is in [0, 1), so the index runs from 0 to length - 1: with 4 entries, 0.99
        // gives 3.96, which is cast down to 3.
        String swype = Const.FAKE_SWYPES[(int) (Math.random() * Const.FAKE_SWYPES.length)];

        SwypeCodeOrderResult fakeResult = new SwypeCodeOrderResult(data.getOffer(), swype, false);
        data.setResult(fakeResult);
        this.timeToComplete = timeToComplete;

        // Reported only if the task is not cancelled and a listener is set when the delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!cancelled && taskDoneListener != null) {
                taskDoneListener.onTaskDone(this);
            }
        }, timeToComplete);

        return this;
    }
}
