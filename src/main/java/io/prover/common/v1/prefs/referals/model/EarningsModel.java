/*
 * Fetches referral bonus totals for three windows (all time, the last 24 hours and the last 30
 * days) and keeps each in an array slot indexed by its interval code. Replies carry no interval
 * code, so onNetworkRequestDone infers the window from the reply's start and end. activeRequests
 * counts the calls still out, and when a refresh is flagged and that count falls to zero, the
 * refresh is reported done.
 */
package io.prover.common.v1.prefs.referals.model;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.transport.model.IBonusAmount;

public class EarningsModel implements INetworkRequestListener<IBonusAmount> {
    private final Earnings[] earnings = new Earnings[3];
    private final ReferralsModel parent;
    private Runnable earningsChangedListener;
    private final ReferralsModel.OnRefreshDoneListener onRefreshDoneCallback;
    private boolean refreshing;
    /**
     * Raised for each request sent and lowered in every done, cancel and error callback.
     */
    private int activeRequests = 0;

    public EarningsModel(ReferralsModel parent, ReferralsModel.OnRefreshDoneListener onRefreshDoneCallback) {
        this.parent = parent;
        this.onRefreshDoneCallback = onRefreshDoneCallback;
    }

    public void loadAll() {
        loadEarnings(Earnings.Interval.ALL);
        loadEarnings(Earnings.Interval.DAY);
        loadEarnings(Earnings.Interval.MONTH);
    }

    private void loadEarnings(@Earnings.Interval int interval) {
        long to = System.currentTimeMillis();
        long from;
        switch (interval) {
            case Earnings.Interval.DAY:
                from = to - 86_400_000; // a day ago
                break;
            case Earnings.Interval.MONTH:
                // The L suffix is needed because 2,592,000,000 (30 days in ms) is beyond int
                // range.
                from = to - 2_592_000_000L; // a month ago
                break;
            case Earnings.Interval.ALL:
            default:
                from = 0; // since beginning of time
        }

        ++activeRequests;
        parent.transport.getBonusAmount(from, to, this);
    }

    public Earnings getEarnings(@Earnings.Interval int interval) {
        // Returns null until the reply for that interval has arrived.
        return earnings[interval];
    }

    public void setEarningsChangedListener(Runnable earningsChangedListener) {
        this.earningsChangedListener = earningsChangedListener;
    }

    @Override
    public void onNetworkRequestStart(NetworkRequest request) {

    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, IBonusAmount result) {
        // Worked spans: a start of 0 goes to ALL. A span under 200,000,000 ms (about 2.3 days)
        // goes to DAY, so the 86,400,000 ms request fits. A span under 5,000,000,000 ms (about 58
        // days) goes to MONTH, so the 2,592,000,000 ms request fits. A longer span with a nonzero
        // start updates no slot but still notifies.
        if (result.getIntervalStart() == 0) {
            // This is all-time earnings
            earnings[Earnings.Interval.ALL] = new Earnings(result.getBonusAmount(), Earnings.Interval.ALL);
        } else if (result.getIntervalEnd() - result.getIntervalStart() < 200_000_000) {
            // This is daily earnings
            earnings[Earnings.Interval.DAY] = new Earnings(result.getBonusAmount(), Earnings.Interval.DAY);
        } else if (result.getIntervalEnd() - result.getIntervalStart() < 5_000_000_000L) {
            // This is monthly earnings
            earnings[Earnings.Interval.MONTH] = new Earnings(result.getBonusAmount(), Earnings.Interval.MONTH);
        }

        // Runs on every successful reply, so a listener may be called up to three times per
        // loadAll.
        if (earningsChangedListener != null) {
            earningsChangedListener.run();
        }

        if(--activeRequests == 0 && refreshing) {
            refreshing = false;
            onRefreshDoneCallback.onRefreshDone();
        }
    }

    @Override
    public void onNetworkRequestCancel(NetworkRequest request) {
        // A cancelled request is finished too, so a refresh can still complete.
        if(--activeRequests == 0 && refreshing) {
            refreshing = false;
            onRefreshDoneCallback.onRefreshDone();
        }
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception e) {
        parent.onNetworkRequestError(request, e);
        if(--activeRequests == 0 && refreshing) {
            refreshing = false;
            onRefreshDoneCallback.onRefreshDone();
        }
    }

    public void setRefreshing() {
        refreshing = true;
    }

    public boolean isRefreshing() {
        return refreshing;
    }
}
