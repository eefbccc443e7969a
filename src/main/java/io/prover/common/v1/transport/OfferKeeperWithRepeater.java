/*
 * Keeps a single offer up to date on the given Handler. When a request succeeds, it schedules a
 * check for shortly before the offer expires under the current renew policy. When a request fails,
 * it schedules a retry with a delay that doubles up to a cap. The shared fields delay,
 * delayedRequest and cancelled, together with the base class's requestCounter and value, decide
 * whether a posted callback still acts when it runs. Posted callbacks are never removed: each one
 * re-checks this state itself.
 */
package io.prover.common.v1.transport;

import android.os.Handler;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.keeper.ISimpleGetObjectCallback;
import io.prover.common.transport.keeper.SimpleItemKeeper;
import io.prover.common.v1.transport.model.IOffer;

public class OfferKeeperWithRepeater extends SimpleItemKeeper<IOffer> {
    private final Handler handler;
    /**
     * Backoff goes 2000, 4000, 8000, 16000, 16000 ms across consecutive failures.
     */
    private static final long BASIC_DELAY = 2 * 1000;
    private static final long MAX_DELAY = 16 * 1000;
    /**
     * Margin in milliseconds before expiry at which a renewal request is made.
     */
    private static final long RENEW_HURRY = 2000;
    private int renewPolicy;

    public OfferKeeperWithRepeater(Handler handler, SimpleItemKeeper.Executor<IOffer> requestExecutor) {
        super(0, requestExecutor);
        this.handler = handler;
    }

    @Override
    public boolean isOutdated() {
        // With no offer held yet, the keeper counts as outdated.
        return value == null || value.isOutdated();
    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, IOffer item) {
        super.onNetworkRequestDone(request, item);
        // a success restarts the backoff for the next failure
        delay = BASIC_DELAY;
        // schedule the next renewal check shortly before the offer expires
        long timeToRenew = item.timeToExpire(renewPolicy);
        // Long.MAX_VALUE means the offer never needs renewal, so no check is posted.
        if (timeToRenew < Long.MAX_VALUE) {
            // Example: an offer expiring in 60000 ms is checked after 58000 ms. Android's Handler
            // clamps a negative delay to zero, so an offer with under 2000 ms left is checked at
            // once.
            handler.postDelayed(this::checkToRenew, timeToRenew - RENEW_HURRY);
        }
    }

    private void checkToRenew() {
        // A check is skipped while cancelled, while a request is in flight, or when no offer is
        // held.
        if (!cancelled && requestCounter == 0 && value != null) {
            long timeToRenew = value.timeToExpire(renewPolicy);
            if (timeToRenew == Long.MAX_VALUE) return;
            // The check may run early, or the offer or policy may have changed since scheduling.
            // It requests only once the offer is really within RENEW_HURRY of expiring, and
            // otherwise checks again then.
            if (timeToRenew <= RENEW_HURRY) {
                doRequest();
            } else {
                handler.postDelayed(this::checkToRenew, timeToRenew - RENEW_HURRY);
            }
        }
    }

    private long delay = BASIC_DELAY;
    private DelayedRequest delayedRequest;

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception error) {
        super.onNetworkRequestError(request, error);

        // Only one retry is pending at a time, because delayedRequest stays set until the retry
        // runs.
        if (requestCounter == 0 && !cancelled && delayedRequest == null) {
            handler.postDelayed(delayedRequest = new DelayedRequest(), delay);
            // The delay is doubled after posting, so the first retry waits BASIC_DELAY.
            delay = Math.min(delay * 2, MAX_DELAY);
        }
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Read by every posted callback and retry when it runs, so cancelling stops later work without
     * removing it from the Handler.
     */
    boolean cancelled = false;

    @Override
    public void requestValue(ISimpleGetObjectCallback<IOffer> callback, boolean forceRefresh) {
        // The backoff resets only when nothing is in flight, so a caller joining a running request
        // does not disturb the current delay.
        if (requestCounter == 0) {
            delay = BASIC_DELAY;
        }
        super.requestValue(callback, forceRefresh);
    }

    public void setRenewPolicy(int renewPolicy) {
        this.renewPolicy = renewPolicy;
    }

    private class DelayedRequest implements Runnable {
        @Override
        public void run() {
            // Cleared first so that a failure of the request made here can schedule the next
            // retry.
            delayedRequest = null;
            if (requestCounter == 0 && !cancelled) {
                doRequest();
            }
        }
    }
}
