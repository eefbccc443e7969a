/*
 * Base for the wallet's balance header. A click on the reload button starts an endless spin of the
 * button and calls refresh. shouldAnimate records that a reload is under way, and a failed network
 * request clears it and stops the spin.
 */
package io.prover.common.prefs;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.util.ThrottleClick;

/**
 * The balance header: its amount and the reload button, which spins while a reload runs. As a
 * network listener it stops the spin when a request fails.
 */
public abstract class BalanceHolder implements IWalletViewHolder, INetworkRequestListener<Object> {
    protected final TextView balanceView;
    protected final ImageView reloadButton;
    protected boolean shouldAnimate;
    private ObjectAnimator spin;

    public BalanceHolder(TextView balanceView, ImageView reloadButton) {
        this.balanceView = balanceView;
        this.reloadButton = reloadButton;
        // The spin starts before refresh, so it already runs while the request is made.
        reloadButton.setOnClickListener(new ThrottleClick(v -> {
            startRefreshBalanceAnimation();
            refresh();
        }));
    }

    protected void startRefreshBalanceAnimation() {
        shouldAnimate = true;
        // Only one animator at a time: a click while it spins just sets shouldAnimate again.
        if (spin == null) {
            // One full turn every 800 ms, repeated until stopRefreshBalanceAnimation cancels it.
            spin = ObjectAnimator.ofFloat(reloadButton, View.ROTATION, 0f, 360f).setDuration(800);
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.start();
        }
    }

    protected void stopRefreshBalanceAnimation() {
        if (spin != null) {
            spin.cancel();
            spin = null;
        }
        // Cancelling leaves the icon at whatever angle it had reached; this sets it upright again.
        reloadButton.setRotation(0f);
    }

    /**
     * Hooks for subclasses; WalletActivity calls them from its own onResume and onPause.
     */
    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception ex) {
        // Clears shouldAnimate as well, since the reload that set it has failed.
        shouldAnimate = false;
        stopRefreshBalanceAnimation();
    }

    @Override
    public void onNetworkRequestStart(NetworkRequest request) {
    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, Object response) {
    }

    @Override
    public void onNetworkRequestCancel(NetworkRequest request) {
    }
}
