/*
 * Click listener that forwards a click to the wrapped View.OnClickListener or Runnable, whichever
 * the constructor set, but only when at least timeout milliseconds have passed since the last
 * forwarded click. Clicks inside that window are dropped.
 */
package io.prover.common.util;

import android.view.View;

/** Do not recall the action within timeout */
public class ThrottleClick implements View.OnClickListener {

    /**
     * Default window in milliseconds, also used by Throttle's one-argument constructor.
     */
    public static final long DEFAULT_TIMEOUT = 500;
    
    private final long timeout;
    private final View.OnClickListener listener;
    private final Runnable runnable;
    private long lastClickTime = 0;

    public ThrottleClick(final long timeout, final View.OnClickListener listener) {
        this.listener = listener;
        this.runnable = null;
        this.timeout = timeout;
    }

    public ThrottleClick(final long timeout, final Runnable runnable) {
        this.listener = null;
        this.timeout = timeout;
        this.runnable = runnable;
    }

    public ThrottleClick(final View.OnClickListener listener) {
        this(DEFAULT_TIMEOUT, listener);
    }

    public ThrottleClick(final Runnable runnable) {
        this(DEFAULT_TIMEOUT, runnable);
    }

    @Override
    public void onClick(View v) {
        // lastClickTime starts at 0, so the first click passes for any timeout below the current
        // epoch milliseconds. Only clicks that pass move the window: with 500, clicks at 1000,
        // 1300 and 1600 run at 1000 and 1600.
        if (System.currentTimeMillis() - lastClickTime >= timeout) {
            lastClickTime = System.currentTimeMillis();
            if (listener != null) {
                listener.onClick(v);
            } else if (runnable != null) {
                runnable.run();
            }
        }
    }

}
