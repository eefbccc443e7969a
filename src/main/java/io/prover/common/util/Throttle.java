/*
 * Wraps a Runnable so that run() forwards only when timeout milliseconds have passed since the
 * last forwarded call; calls that come sooner are dropped, not queued.
 */
package io.prover.common.util;

/** Do not recall the action within timeout */
public class Throttle implements Runnable {

    private final long timeout;
    private final Runnable runnable;
    private long lastClickTime = 0;


    public Throttle(final long timeout, final Runnable runnable) {
        this.timeout = timeout;
        this.runnable = runnable;
    }

    public Throttle(final Runnable runnable) {
        this(ThrottleClick.DEFAULT_TIMEOUT, runnable);
    }

    @Override
    public void run() {
        // A dropped call does not restart the window, so with a timeout of 500, calls at 1000,
        // 1400 and 1500 run at 1000 and 1500.
        if (System.currentTimeMillis() - lastClickTime >= timeout) {
            lastClickTime = System.currentTimeMillis();
            runnable.run();
        }
    }

}
