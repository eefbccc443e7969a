package io.prover.common.v1.model.task;

public abstract class Task<D extends ITaskData> {

    /**
     * Returned by getNextUnfinishedStep when every step is finished. MAX_VALUE keeps it above any
     * real step number.
     */
    public static final int STEP_DONE = Integer.MAX_VALUE;
    /**
     * Treated as no step to run. doNextStep stops, but isDone stays false, unlike STEP_DONE.
     */
    public static final int STEP_NONE = 0;

    public interface OnStepDoneListener<D> {

        /**
         * Callback called after a step of the task is done.
         *
         * @param data task data after the step is done
         * @param currentStep number of the step that was done
         * @param nextStep number of the step that will be executed
         */
        void onStepDone(D data, int currentStep, int nextStep);
    }

    public interface OnVerificationErrorCallback<D extends ITaskData> {

        /**
         * Callback method that is called on error that occurred in some of the
         * steps, has reference to verification to be usable
         * 
         * @param verification current task
         * @param error that we've received to the current moment
         * @param recoverable is error recoverable
         */
        void onVerificationError(Task<D> verification, Exception error, boolean recoverable);
    }

    public interface OnTaskDoneListener<D extends ITaskData> {

        /**
         * Callback called once all steps of the task are done.
         *
         * @param verification task that was done
         */
        void onTaskDone(Task<D> verification);
    }

    protected D data;

    protected TaskStep<D> currentStepTask;

    protected OnTaskDoneListener<D> taskDoneListener;
    protected OnVerificationErrorCallback<D> errorCallback;
    private OnStepDoneListener<D> stepDoneListener;
    protected boolean cancelAfterSend;
    protected boolean cancelled;
    private boolean started;

    public Task(D data) {
        this.data = data;
    }

    public D getData() {
        return data;
    }

    /**
     * Start the next unfinished step of the task. Does nothing if the task
     * is already started.
     *
     * @return this
     */
    public Task<D> start() {
        // Prevents a second step from being started while one is already running.
        if (started) {
            return this;
        }

        // Set before the step starts, so a step that ends at once, or no step left, clears
        // started, and a restart after cancel() hears of the step's completion.
        startTime = System.currentTimeMillis();
        cancelled = false;
        cancelAfterSend = false;
        started = true;
        doNextStep();

        return this;
    }

    public void reset() {
        cancelled = false;
        cancelAfterSend = false;
        // Unchecked cast. ITaskData.reset may return a different object, so the field is replaced
        // rather than assumed to be mutated. Reset leaves started and currentStepTask unchanged.
        data = (D) data.reset();
    }

    /**
     * Start the next unfinished step, or mark the task as not started
     * if there is none.
     */
    protected void doNextStep() {
        int nextStep = getNextUnfinishedStep();
        if (nextStep == STEP_DONE || nextStep == STEP_NONE) {
            // no step to run, so we have to stop doing
            // anything here.
            started = false;
            return;
        }


        currentStepTask = getStepTask(nextStep);
        currentStepTask.start();
    }

    /**
     * @return true if all steps of the task are done
     */
    public boolean isDone() {
        return getNextUnfinishedStep() == STEP_DONE;
    }

    /**
     * Called when step task is finished with error - handles the error by calling task's listener callback.
     * @param step step that finished
     * @param error error of the step task
     */
    protected void onStepError(TaskStep<D> step, Exception error) {
        // Cleared so start() can be called again to retry from the next unfinished step.
        started = false;

        // Read into a local once so the null check and the call see the same listener.
        OnVerificationErrorCallback<D> errorCallback = this.errorCallback;
        if (errorCallback != null) {
            errorCallback.onVerificationError(this, error, isErrorRecoverable(step, error));
        }
    }

    /**
     * @return true if the task can recover from the error
     * that occurred in the step
     */
    protected abstract boolean isErrorRecoverable(TaskStep<D> step, Exception error);


    protected void onStepDone(TaskStep<D> step) {
        // After cancel(), a step that finishes late must not advance the task or call any
        // listeners.
        if (cancelled) {
            return;
        }

        int nextStep = getNextUnfinishedStep();
        // The task listener fires before the step listener, and both fire before the next step
        // starts. The nextStep passed to the step listener may be STEP_DONE.
        if (nextStep == STEP_DONE) {
            // all steps are done.
            timeToComplete = System.currentTimeMillis() - startTime;
            OnTaskDoneListener<D> taskDoneListener = this.taskDoneListener;
            if (taskDoneListener != null) {
                taskDoneListener.onTaskDone(this);
            }
        }

        OnStepDoneListener<D> stepDoneListener = this.stepDoneListener;
        if (stepDoneListener != null) {
            stepDoneListener.onStepDone(data, step.getStep(), nextStep);
        }

        // When nothing is left to run, this only sets started to false.
        doNextStep();
    }

    protected abstract int getNextUnfinishedStep();

    /**
     * Create the step so it can be executed (but it is not started here!).
     *
     * @param step step to be created
     * @return task step
     */
    protected abstract TaskStep<D> getStepTask(int step);

    public Task<D> onError(OnVerificationErrorCallback<D> callback) {
        this.errorCallback = callback;

        return this;
    }

    /**
     * Sets listener that is called after each step of the task is done.
     *
     * @param callback that will be called once a step is done
     * @return this
     */
    public Task<D> onStepDone(OnStepDoneListener<D> callback) {
        this.stepDoneListener = callback;
        
        return this;
    }

    /**
     * Sets listener that is called once all steps of the task are done.
     *
     * @param callback that will be called once the task is done
     * @return this
     */
    public Task<D> onTaskDone(OnTaskDoneListener<D> callback) {
        this.taskDoneListener = callback;

        return this;
    }

    /**
     * Stops current step and prevents listener from being
     * called when it is done. Also stops the task from going to next step.
     */
    public void cancel() {
        // Set first so onStepDone ignores a done notification if the step finishes during its own
        // cancel.
        cancelled = true;
        started = false;

        TaskStep<D> currentStepTask = this.currentStepTask;
        if (currentStepTask != null) {
            currentStepTask.cancel();
        }
    }

    private long startTime;
    protected long timeToComplete = 0;

    /**
     * Stays 0 until every step is done. It is then the milliseconds elapsed since start().
     */
    public long getTimeToComplete() {
        return timeToComplete;
    }
}
