/*
 * Runs a QR-code order as a two-step OrderTask. SubmitQrCodeMessageStep sends the offer and
 * message, and WaitForQrcodeResult then polls until the code is ready and stores it in the shared
 * QrcodeOrderData. Both steps get the same data object and report back through onStepDone and
 * onStepError. postFake skips the network, sets a result at once and reports completion on the
 * main thread after the given delay.
 */
package io.prover.common.v1.transport.api2.task.getqrcode;

import android.os.Handler;
import android.os.Looper;

import io.prover.clapperboard.QrCodeOrderData;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.task.order.OrderTask;
import io.prover.common.v1.transport.model.IOffer;

public class GenerateQrcodeTask extends OrderTask<QrcodeOrderData> {

    private final ProverTransport transport;

    public GenerateQrcodeTask(ProverTransport transport, IOffer offer, String message) {
        super(new QrcodeOrderData(offer, message));

        this.transport = transport;
    }

    /**
     * Takes existing data, such as one rebuilt from JSON, so its message, offer and sent flag
     * carry over into this task.
     */
    public GenerateQrcodeTask(ProverTransport transport, QrcodeOrderData data) {
        super(data);

        this.transport = transport;
    }

    @Override
    protected TaskStep<QrcodeOrderData> getStepTask(int step) {
        // Any step number other than the two STEP constants yields null, and the two constants
        // must differ or the switch does not compile.
        switch (step) {
            case SubmitQrCodeMessageStep.STEP:
                return new SubmitQrCodeMessageStep(transport, data, this::onStepDone, this::onStepError);
            case WaitForQrcodeResult.STEP:
                return new WaitForQrcodeResult(transport, data, this::onStepDone, this::onStepError);
        }

        return null;
    }

    @Override
    public int getAction() {
        return 0;
    }

    @Override
    public GenerateQrcodeTask postFake(long timeToComplete) {
        // The result type is the clapperboard QrCodeOrderData, not this package's QrcodeOrderData,
        // and its bytes are a fresh 46-byte array rather than bytes from the network.
        QrCodeOrderData result = new QrCodeOrderData(data.getMessage(), new byte[46], data.getOffer().offerId());
        this.data.setResult(result);
        this.timeToComplete = timeToComplete;

        // Done is reported only if a listener is set and the task was not cancelled by the time
        // the delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (taskDoneListener != null && !cancelled) {
                taskDoneListener.onTaskDone(this);
            }
        }, timeToComplete);

        return this;
    }
}
