/*
 * Drives an order as two steps: first sending the request, then waiting for its result. The next
 * step is chosen from the state of the shared data object rather than from a counter. A listener
 * set through onConfirmed fires when the send step finishes, before the base class handles that
 * step's completion. Subclasses supply the step objects, an action code and postFake.
 */
package io.prover.common.v1.transport.api2.task.order;

import io.prover.common.v1.model.task.Task;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.exception.ServerJsonException;
import io.prover.common.v1.transport.model.IOffer;

public abstract class OrderTask<D extends OrderData> extends Task<D> {
    private OrderConfirmedListener onOrderConfirmedListener;

    public OrderTask(D data) {
        super(data);
    }

    @Override
    protected int getNextUnfinishedStep() {
        // A stored result ends the task whatever else is set. After cancelAfterSend, NONE is
        // returned in place of WAIT_FOR_RESULT.
        if (data.getResult() != null)
            return OrderStep.DONE;
        if (cancelAfterSend)
            return OrderStep.NONE;
        return !data.isOrderRequestSent() ? OrderStep.SEND_REQUEST : OrderStep.WAIT_FOR_RESULT;
    }

    @Override
    public D getData() {
        return super.getData();
    }

    public void cancelAfterSend() {
        cancelAfterSend = true;
        // Only a wait step in progress is cancelled. A send step keeps running, and
        // getNextUnfinishedStep then yields NONE.
        if (currentStepTask.getStep() == OrderStep.WAIT_FOR_RESULT)
            currentStepTask.cancel();
    }

    @Override
    protected boolean isErrorRecoverable(TaskStep<D> task, Exception e) {
        // Only server JSON errors with a code strictly above 500 count as recoverable. For
        // example, 503 passes while 500 itself does not.
        return e instanceof ServerJsonException && ((ServerJsonException) e).errorCode > 500;
    }

    @Override
    protected void onStepDone(TaskStep<D> task) {
        // The listener fires only for the send step, with the data's offer, and before the base
        // class processes the finished step.
        if (task.getStep() == OrderStep.SEND_REQUEST && onOrderConfirmedListener != null)
            onOrderConfirmedListener.onOrderConfirmed(data.getOffer());
        super.onStepDone(task);
    }

    @Override
    public OrderTask<D> onTaskDone(OnTaskDoneListener<D> l) {
        return (OrderTask) super.onTaskDone(l);
    }

    public OrderTask<D> onConfirmed(OrderConfirmedListener l) {
        this.onOrderConfirmedListener = l;
        return this;
    }

    public abstract int getAction();

    public abstract OrderTask<D> postFake(long delay);

    public interface OrderConfirmedListener {
        void onOrderConfirmed(IOffer offer);
    }
}
