/*
 * Runs each command on a newly started thread with the given name and priority. No pooling or
 * queueing is done, so every execute call creates its own thread.
 */
package io.prover.common.v1.transport.api2.hashcash;

import java.util.concurrent.Executor;

public class OneThreadExecutor implements Executor {
    private final String threadName;
    private final int priority;

    public OneThreadExecutor(String threadName, int priority) {
        this.threadName = threadName;
        this.priority = priority;
    }

    @Override
    public void execute(Runnable command) {
        Thread thread = new Thread(command, threadName);
        thread.setPriority(priority);
        thread.start();
    }
}
