/*
 * Runs the hash-upload order as an OrderTask. Its send step maps to SubmitHashStep and its wait
 * step to WaitForHashConfirmedPlaced, and both share one SubmitHashData and the transport. After a
 * step error, the base class handles the error first; then, unless the task was cancelled, the
 * next step is tried again on the main thread five seconds later.
 */
package io.prover.common.v1.transport.api2.task.uploadhash;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.order.OrderStep;
import io.prover.common.v1.transport.api2.task.order.OrderTask;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.writeable.IWriteableDocument;

public class UploadHashTask extends OrderTask<SubmitHashData> {
    private final ProverTransport transport;

    public UploadHashTask(ProverTransport transport, IOffer offer, IWriteableDocument file, byte[] digest, GeoTag geoTag) {
        super(new SubmitHashData(offer, file, digest, geoTag));
        this.transport = transport;
    }

    public UploadHashTask(ProverTransport transport, SubmitHashData data) {
        super(data);
        this.transport = transport;
    }

    @Override
    protected TaskStep<SubmitHashData> getStepTask(int stepNumber) {
        switch (stepNumber) {
            case OrderStep.SEND_REQUEST:
                return new SubmitHashStep(transport, data, this::onStepDone, this::onStepError);
            case OrderStep.WAIT_FOR_RESULT:
                return new WaitForHashConfirmedPlaced(transport, data, this::onStepDone, this::onStepError);
        }
        // NONE, DONE or any other number yields no step object.
        return null;
    }

    @Override
    protected void onStepError(TaskStep<SubmitHashData> step, Exception error) {
        super.onStepError(step, error);
        // The retry is posted to the main looper with a 5000 ms delay and runs doNextStep.
        if (!cancelled)
            new Handler(Looper.getMainLooper()).postDelayed(this::doNextStep, 5000);
    }

    @Override
    public int getAction() {
        return 2;
    }

    @Override
    public UploadHashTask postFake(long delay) {
        return this;
    }
}
