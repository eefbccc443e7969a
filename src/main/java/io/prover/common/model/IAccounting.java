/*
 * Readiness flags for starting and working, plus readiness and balance checks for the main task.
 */
package io.prover.common.model;

public interface IAccounting {

    void setBeReadyToStart(boolean readyToStart);

    boolean isReadyForMainTask();

    void setBeReadyToWork(boolean readyToWork);

    boolean isBalanceEnoughForMainTask();
}
