package io.prover.common.v1.model.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic purpose task step that can do anything
 *
 */
public abstract class TaskStep<T extends ITaskData> {

    public interface OnStepDoneListener {

        /**
         * Called once a current step of the task is marked as done
         *
         * @param step - a step that was done
         */
        void onStepDone(TaskStep step);
    }

    public interface OnStepErrorListener {

        /**
         * Callback called when an error happened in the step.
         *
         * @param step a step that returned some error
         * @param error that happened in the step
         */
        void onStepError(TaskStep step, Exception error);
    }

    /**
     * Current step number that is useful for parent task to know the current step
     * and own progress comparing to it.
     */
    private final int step;

    /**
     * Data that is used by all steps.
     */
    protected final T data;

    /**
     * Callback called once the step is done.
     */
    protected final OnStepDoneListener doneCallback;

    /**
     * Callback called on error of the step.
     */
    protected final OnStepErrorListener errorCallback;

    /**
     * Was task marked as done, only if this is true -
     * done callback is possibly called (unless the step
     * was cancelled by calling cancel()).
     */
    protected boolean done;

    /**
     * Was task cancelled since it was started.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Does task do a network http request
     */
    protected boolean requestRunning = false;

    public TaskStep(int step, T data, OnStepDoneListener doneCallback, OnStepErrorListener errorCallback) {
        this.step = step;
        this.data = data;

        this.doneCallback = doneCallback;
        this.errorCallback = errorCallback;
    }

    /**
     * Starts current step.
     */
    public abstract void start();

    /**
     * Stop current step and prevent it from calling doneCallback
     * when it will be done.
     */
    public abstract void cancel();

    /**
     * Return current step of the task.
     * @return step index
     */
    public final int getStep() {
        return step;
    }

    /**
     * @return true if the step is done
     */
    public final boolean isDone() {
        return this.done;
    }

    /**
     * Marks step as done.
     */
    protected final void notifyDone() {
        // post the notification to main thread
        // in case we are in another thread
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // The same method runs again on the main thread, so done and the callbacks are only
            // ever touched there. This needs the main Looper to be running.
            new Handler(Looper.getMainLooper()).post(this::notifyDone);
            return;
        }

        // Set even when cancelled, so isDone reports true for a step that finished after cancel().
        this.done = true;
        this.requestRunning = false;

        // Checked only after done is set. A cancelled step still counts as finished but notifies
        // nobody.
        if (cancelled.get()) {
            // request was actually cancelled, so
            // no need to call anything.
            return;
        }

        if (doneCallback != null) {
            doneCallback.onStepDone(this);
        }
    }

    /**
     * Marks step as done with an error and passes the error
     * to the error callback.
     */
    protected final void notifyError(Exception error) {
        // post the notification to main thread
        // in case we are in another thread
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // The error is captured by the lambda and delivered on the main thread, the same way
            // as in notifyDone.
            new Handler(Looper.getMainLooper()).post(() -> notifyError(error));
            return;
        }

        // A failed step is also marked done, so isDone cannot tell success from failure.
        this.done = true;
        this.requestRunning = false;

        if (cancelled.get()) {
            // request was actually cancelled, so
            // no need to call anything.
            return;
        }

        if (errorCallback != null) {
            errorCallback.onStepError(this, error);
        }
    }
}
