/*
 * Holds one purchase's server notification and retries it with growing delays. send clears
 * delaying, sets sending and asks ProverTransport to notify the server, with PurchaseManager's
 * shared listener receiving the reply. postSend sets delaying, doubles delayMs up to
 * PurchaseManager.MAX_DELAY and schedules send on the handler. PurchaseManager reads the delaying
 * and sending flags to decide whether a purchase may be sent again.
 */
package io.prover.common.v1.billing;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.core.util.Supplier;

import com.android.billingclient.api.Purchase;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;

class DelayedPurchaseNotification {
    private final Context context;
    private final Handler handler;
    final Purchase purchase;
    private final INetworkRequestListener<IServerInAppPurchaseResponce> networkListener;
    private final Supplier<Boolean> isShouldRun;
    int delayMs;
    boolean delaying;
    boolean sending;

    DelayedPurchaseNotification(Context context, Handler handler, Purchase purchase, INetworkRequestListener<IServerInAppPurchaseResponce> networkListener, Supplier<Boolean> isResumed, int delayMs) {
        this.context = context;
        this.handler = handler;
        this.purchase = purchase;
        this.networkListener = networkListener;
        this.isShouldRun = isResumed;
        this.delayMs = delayMs;
    }

    void send() {
        delaying = false;
        sending = true;
        ProverTransport.getInstance(context).notifyServerOfInAppPurchase(purchase, networkListener);
    }

    void postSend() {
        delaying = true;
        // With PurchaseManager's initial 2000 ms, the waits run 4000, 8000, 16000 ms and so on,
        // until capped at MAX_DELAY.
        delayMs *= 2;
        if (delayMs > PurchaseManager.MAX_DELAY) {
            delayMs = PurchaseManager.MAX_DELAY;
        }
        handler.postDelayed(() -> {
            // Checked when the timer fires. If it fails, nothing is rescheduled and delaying stays
            // true, so PurchaseManager.onPurchasedItemsAvailable skips this entry.
            if (isShouldRun.get() && SessionManager.INSTANCE.isSessionValid()) {
                send();
            }
        }, delayMs);
        Log.d("io.prover.", "postSendPurchase: " + purchase.getPurchaseToken() + ", delay: " + delayMs);
    }
}
