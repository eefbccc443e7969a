package io.prover.common.v1.billing;

import android.content.Context;
import android.os.Handler;

import androidx.core.util.Supplier;

import com.android.billingclient.api.Purchase;

import io.prover.common.ProverApplication;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.exception.PurchaseTokenInvalidException;
import io.prover.common.v1.transport.api2.payments.request.NotifyServerOfInAppPurchaseRequest2;
import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends purchases reported by BillingController to the server and moves each product's
 * PurchaseStateLiveData through Sending, Pending and Done, then back to None. Each purchase gets
 * one DelayedPurchaseNotification in delayedPurchases, matched by Purchase.equals. The shared
 * networkListener sends replies to onNetworkRequestDone and failures to onNetworkRequestError. A
 * pending reply or a non-token error reschedules the notification while an activity is started,
 * and otherwise drops it. A success consumes the purchase, removes its entry, refreshes the
 * balance and resets the state to None after 1500 ms.
 */
public class PurchaseManager {
    /**
     * Upper bound in milliseconds on a retry wait in DelayedPurchaseNotification.postSend.
     */
    static final int MAX_DELAY = 10000000;
    /**
     * Only weakly held, so once no one else refers to the manager, getInstance builds a new one
     * with an empty retry list.
     */
    private static WeakReference<PurchaseManager> instance;

    private final List<DelayedPurchaseNotification> delayedPurchases = new ArrayList<>();
    /**
     * The no-argument Handler binds to the calling thread's Looper, so the manager must be created
     * on a thread that has one.
     */
    private final Handler handler = new Handler();
    private final INetworkRequestListener<IServerInAppPurchaseResponce> networkListener = new INetworkRequestListener.Builder<IServerInAppPurchaseResponce>()
            .done(this::onNetworkRequestDone)
            .error(this::onNetworkRequestError)
            .build();

    private final Supplier<Context> contextSupplier;

    public PurchaseManager(Supplier<Context> contextSupplier) {
        this.contextSupplier = contextSupplier;
    }


    /**
     * Double-checked creation: the reference is read again under the class lock so that two
     * threads don't both build a manager.
     */
    public static PurchaseManager getInstance() {
        PurchaseManager purchaseManager = instance != null ? instance.get() : null;
        if (purchaseManager == null) {
            synchronized (PurchaseManager.class) {
                purchaseManager = instance != null ? instance.get() : null;
                if (purchaseManager == null) {
                    // The Context is fetched from the application at each use rather than stored.
                    purchaseManager = new PurchaseManager(ProverApplication::getApp);
                    instance = new WeakReference<>(purchaseManager);
                }
            }
        }
        return purchaseManager;
    }

    /**
     * Nothing is recorded while the session is invalid. An entry that is already delaying or
     * sending is skipped, so repeated reports of one purchase don't start parallel sends.
     */
    public void onPurchasedItemsAvailable(List<Purchase> purchases) {
        if (!SessionManager.INSTANCE.isSessionValid()) {
            return;
        }

        for (Purchase purchase : purchases) {
            DelayedPurchaseNotification notification = findDelayedPurchase(purchase, true);
            if (notification != null && !notification.delaying && !notification.sending) {
                for (String sku : purchase.getSkus()) {
                    PurchaseStateLiveData purchaseState = BillingController.INSTANCE.getPurchaseState(sku);
                    purchaseState.setState(PurchaseStateLiveData.PurchaseState.Sending);
                    notification.send();
                }
            }
        }
    }

    /**
     * Clears sending first so the entry can be retried. With create set, a purchase without an
     * entry gets a fresh one that starts at 2000 ms, so its first wait is 4000 ms.
     */
    private void postSendPurchase(Purchase purchase) {
        DelayedPurchaseNotification delayedPurchase = findDelayedPurchase(purchase, true);
        if (delayedPurchase != null) {
            delayedPurchase.sending = false;
            if (shouldRun()) {
                delayedPurchase.postSend();
            } else {
                delayedPurchases.remove(delayedPurchase);
            }
        }
    }

    /**
     * A missing application counts as not running.
     */
    private boolean shouldRun() {
        ProverApplication app = ProverApplication.getApp();
        return app != null && app.getStartedActivities() > 0;
    }

    /**
     * Linear search by equals. New entries start at 2000 ms, which postSend doubles before the
     * first wait.
     */
    private DelayedPurchaseNotification findDelayedPurchase(Purchase purchase, boolean create) {
        for (DelayedPurchaseNotification notification : delayedPurchases) {
            if (notification.purchase.equals(purchase)) {
                return notification;
            }
        }
        if (create) {
            Context context = contextSupplier.get();
            DelayedPurchaseNotification newNotification = new DelayedPurchaseNotification(context, handler, purchase, networkListener, this::shouldRun, 2000);
            delayedPurchases.add(newNotification);
            return newNotification;
        }
        return null;
    }

    public void onNetworkRequestDone(NetworkRequest networkRequest, IServerInAppPurchaseResponce response) {
        Context context = contextSupplier.get();
        // Only the first product id of the purchase has its state updated.
        String sku = response.purchase().getSkus().get(0);
        if (response.pending()) {
            postSendPurchase(response.purchase());
            PurchaseStateLiveData purchaseState = BillingController.INSTANCE.getPurchaseState(sku);
            purchaseState.setState(PurchaseStateLiveData.PurchaseState.Pending);
        } else if (response.success()) {
            BillingController.INSTANCE.consume(response.purchase());
            DelayedPurchaseNotification delayedPurchase = findDelayedPurchase(response.purchase(), false);
            if (delayedPurchase != null) {
                delayedPurchases.remove(delayedPurchase);
            }
            PurchaseStateLiveData purchaseState = BillingController.INSTANCE.getPurchaseState(sku);
            purchaseState.setState(PurchaseStateLiveData.PurchaseState.Done);
            ProverTransport.getInstance(context).balance.update(true);
            // Resets to None only if still Done, so a state set within these 1500 ms is kept.
            handler.postDelayed(() -> {
                PurchaseStateLiveData purchaseStateLiveData = BillingController.INSTANCE.getPurchaseState(sku);
                if (purchaseStateLiveData.getValue() == PurchaseStateLiveData.PurchaseState.Done) {
                    purchaseStateLiveData.setState(PurchaseStateLiveData.PurchaseState.None);
                }
            }, 1500);
        }
    }

    public void onNetworkRequestError(NetworkRequest request, Exception error) {
        // An invalid token is not retried. The cast relies on this listener serving only
        // NotifyServerOfInAppPurchaseRequest2 requests.
        if (!(error instanceof PurchaseTokenInvalidException)) {
            postSendPurchase(((NotifyServerOfInAppPurchaseRequest2) request).getPurchase());
        }
    }
}
