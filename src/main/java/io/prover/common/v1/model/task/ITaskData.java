package io.prover.common.v1.model.task;

/**
 * Task data interface
 *
 */
public interface ITaskData<Result> {

    /**
     * Get result of the task.
     *
     * @return result of the task
     */
    Result getResult();

    /**
     * Reset task data object to initial values.
     *
     * @return data object to be used after the reset
     */
    <D extends ITaskData<Result>> D reset();
}
