/*
 * Connects the order and balance API of TransportModel to the shared ProverTransport instance. QR,
 * full swype and hash-upload requests each become an OrderTask that startTask wires to the
 * confirmation, completion and error events; fast swype codes skip tasks and report through their
 * own listener. requestQrCode and requestSwypeCode return false until setAccounting has supplied
 * an AccountingV1. Activity resume and pause switch session renewal on and off. persistTask and
 * resumeTask keep a pending QR order across restarts under the "otask" preferences key.
 */
package io.prover.common.v1.transport.api2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import io.prover.common.transport.IOrderData;
import io.prover.common.transport.IPosfFileOfferHolder;
import io.prover.common.transport.IPostFileHashOrderResult;
import io.prover.common.transport.IQrCodeOrderResult;
import io.prover.common.transport.ISwypeCodeOrderResult;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.TransportModel;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.transport.keeper.LiveNetworkDataKeeper;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.model.AccountingV1;
import io.prover.common.v1.model.OfferSet;
import io.prover.common.v1.model.OfferStorage;
import io.prover.common.v1.model.task.ITaskData;
import io.prover.common.v1.model.task.Task;
import io.prover.common.v1.transport.api2.task.getqrcode.GenerateQrcodeTask;
import io.prover.common.v1.transport.api2.task.getqrcode.QrcodeOrderData;
import io.prover.common.v1.transport.api2.task.getswypefull.GetSwypeFullTask;
import io.prover.common.v1.transport.api2.task.order.OrderData;
import io.prover.common.v1.transport.api2.task.order.OrderTask;
import io.prover.common.v1.transport.api2.task.uploadhash.SubmitHashData;
import io.prover.common.v1.transport.api2.task.uploadhash.UploadHashTask;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.ICurrencyRates;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferHolder;
import io.prover.common.v1.transport.model.PostFileNoHashOfferHolder;
import io.prover.common.writeable.IWriteableDocument;

import org.json.JSONObject;

/**
 * Adapts TransportModel to ProverTransport. At most one order task, trackedTask, is tracked: it is
 * cancelled by setBeReadyToWork, restarted on resume and, for QR orders, persisted. Hash uploads
 * and fast swype requests are never tracked there.
 */
public class TransportV1 extends TransportModel implements LifecycleObserver {
    /**
     * Obtained with ProverTransport.getInstance(context), so every TransportV1 built with the same
     * context reaches the same balance keeper, request counter and session renewal.
     */
    public final ProverTransport transport;

    protected final NetworkListener networkListener = new NetworkListener();
    private final FastSwypeNetworkListener fastSwypeNetworkListener = new FastSwypeNetworkListener();

    /**
     * Null until setAccounting runs; while null, requestQrCode and requestSwypeCode return false
     * and onTaskConfirmed drops confirmations.
     */
    private AccountingV1 accounting;

    @Nullable
    private OrderTask trackedTask;

    private final LifecycleOwner lifecycleOwner;

    public TransportV1(Context context, LifecycleOwner lifecycleOwner)  {
        transport = ProverTransport.getInstance(context);
        this.lifecycleOwner = lifecycleOwner;

        // The lifecycle observer is registered first; the request counter is then observed with
        // lifecycleOwner, so LiveData only delivers count changes to requestAmountHandler while
        // the owner is active.
        lifecycleOwner.getLifecycle().addObserver(this);
        transport.requestCounterLive.observe(lifecycleOwner, requestAmountHandler::onRequestAmountChanged);
    }

    public OfferStorage createOfferStorage(OfferSet offerSet) {
        return new OfferStorage(offerSet, transport, networkListener);
    }

    @Nullable
    public IBalance getBalance() {
        // An outdated balance reads as null rather than a stale figure; updateBalance refreshes
        // the keeper.
        return transport.balance.isOutdated() ? null : transport.balance.getValue();
    }

    public LiveNetworkDataKeeper<IBalance> getBalanceKeeper() {
        return transport.balance;
    }

    public LiveData<ICurrencyRates> getRatesLiveData() {
        return transport.currencyRatesKeeper;
    }

    public void updateBalance(boolean cached) {
        transport.balance.update(cached);
    }

    @Override
    public void setBeReadyToWork(boolean value) {
        if (trackedTask != null) {
            trackedTask.cancel();
        }
    }

    @Override
    public int getTotalExecutingRequests() {
        return transport.getRequestCount();
    }

    @Override
    public boolean requestQrCode(String content) {
        if (accounting == null) {
            return false;
        }

        IOffer offer = accounting.getQrCodeOffer();

        // trackedTask is assigned before startTask, so the identity checks in the error and
        // completion callbacks can later clear it.
        startTask(trackedTask = new GenerateQrcodeTask(transport, offer, content));

        return true;
    }

    @Override
    public boolean requestSwypeCode() {
        if (accounting == null) {
            return false;
        }

        IOffer offer = accounting.getSwypeCodeOffer();

        if (offer != null) {
            // Fast swype goes straight to transport.getSwypeCode; it is never tracked, persisted
            // or cancelled, and its outcome arrives through fastSwypeNetworkListener.
            if (offer.orderType() == OrderType.SwypeFast) {
                transport.getSwypeCode(offer, fastSwypeNetworkListener);
            } else {
                startTask(trackedTask = new GetSwypeFullTask(transport, offer));
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only SubmitHashData can be resubmitted; any other IOrderData is ignored. This is the data
     * that onError passes to onOrderRequestFailed.
     */
    public void retrySendFileRequest(IOrderData orderData) {
        if (orderData instanceof SubmitHashData) {
            startTask(new UploadHashTask(transport, (SubmitHashData) orderData));
        }
    }


    @Override
    public boolean postFileHash(IWriteableDocument writeableDocument, ISwypeCodeOrderResult result, byte[] keccak256, GeoTag geoTag) {
        // The swype result must also be an IOfferHolder to supply the offer to pay with; otherwise
        // nothing is sent and false is returned.
        if (result instanceof IOfferHolder) {
            startTask(new UploadHashTask(transport, ((IOfferHolder) result).getOffer(), writeableDocument, keccak256, geoTag));

            return true;
        }

        return false;
    }

    @Override
    public boolean postFileHashNoSwype(IWriteableDocument writeableDocument, byte[] keccak256, IPosfFileOfferHolder offerHolder, GeoTag geoTag) {
        if (offerHolder instanceof IOfferHolder) {
            startTask(new UploadHashTask(transport, ((IOfferHolder) offerHolder).getOffer(), writeableDocument, keccak256, geoTag));

            return true;
        }

        return false;
    }

    @Override
    @Nullable
    public IPosfFileOfferHolder getPostFileNoHashOfferHolder() {
        IOffer offer = accounting.getOfferPostHashNoSwype();

        // Returns null when no such offer exists or it is outdated, so callers treat both cases as
        // "not available".
        if (offer == null || offer.isOutdated()) return null;

        return new PostFileNoHashOfferHolder(offer);
    }

    @Override
    public void onActivityResume() {
        updateBalance(true);

        // Session renewal is routed to the transport only while the activity is resumed;
        // onActivityPause unregisters it.
        SessionManager.INSTANCE.setRenewCallback(transport::renewSession);

        if (trackedTask != null) {
            trackedTask.start();
        }
    }

    @Override
    public void onActivityPause() {
        SessionManager.INSTANCE.setRenewCallback(null);
    }

    @Override
    public boolean resumeTask(SharedPreferences preferences, Context context) {
        // The "otask" key is only written by persistTask, so its value is the JSON of a
        // QrcodeOrderData.
        if (preferences.contains("otask")) {
            try {

                QrcodeOrderData qrcodeOrderData = new QrcodeOrderData(new JSONObject(preferences.getString("otask", null)));

                GenerateQrcodeTask task = new GenerateQrcodeTask(transport, qrcodeOrderData);

                startTask(trackedTask = task);

                return true;

            } catch (Exception e) {
                // Any failure here, including bad JSON or a failed constructor, removes the saved
                // entry, so the same broken data is not retried on the next call.
                Log.e("io.prover.", "restoreState: ", e);

                preferences.edit().remove("otask").apply();
            }
        }

        return false;
    }

    /**
     * Registers the confirm, done and error callbacks before the task starts or fakes, so no event
     * can fire before its handler is set.
     */
    private void startTask(OrderTask orderTask) {
        OrderData orderData = orderTask.getData();

        // The lambda captures orderTask, because onTaskConfirmed needs the task's data and action
        // as well as the confirmed offer.
        orderTask.onConfirmed(offer -> this.onTaskConfirmed(orderTask, offer));

        orderTask.onTaskDone(this::onOrderComplete);

        orderTask.onError((task, err, retryIn)-> {
            // Listeners receive retry data only when the order data implements IOrderData; for
            // other orders data stays null.
            IOrderData data = null;

            if (orderData instanceof IOrderData) {
                data = (IOrderData) orderData;
            }

            onOrderRequestFailed.postNotifyEvent(orderData.getOffer().orderType(), orderTask.getAction(), data, err);

            // The identity check clears the field only when this task is still the tracked one, so
            // a newer tracked task is left alone.
            if (trackedTask == orderTask) trackedTask = null;
        });

        // Fake offers never reach the network: postFake is called with 10000 instead of start.
        if (orderData.getOffer().isFake()) {
            orderTask.postFake(10000);
        } else {
            orderTask.start();
        }
    }

    @Override
    public void persistTask(SharedPreferences preferences) {
        // Only a tracked QR order is saved; a tracked GetSwypeFullTask or no tracked task leaves
        // preferences untouched.
        if (trackedTask instanceof GenerateQrcodeTask) {
            QrcodeOrderData data = (QrcodeOrderData) trackedTask.getData();

            preferences.edit().putString("otask", data.toJson().toString()).apply();
        }
    }

    /**
     * Fires the event that matches the result type (QR, swype or post-file hash) with the task's
     * completion time. It then refreshes the balance from cache and clears trackedTask if this was
     * the tracked task.
     */
    private void onOrderComplete(Task task) {
        Object result = task.getData().getResult();

        if (result instanceof IQrCodeOrderResult) {

            onQrCodeOrderComplete.postNotifyEvent((IQrCodeOrderResult) result, task.getTimeToComplete());

        } else if (result instanceof ISwypeCodeOrderResult) {

            onSwypeCodeOrderComplete.postNotifyEvent((ISwypeCodeOrderResult) result, task.getTimeToComplete());

        } else if (result instanceof IPostFileHashOrderResult) {
            // Only SubmitHashData carries the document, so for other data the event's document is
            // null.
            IWriteableDocument document = null;

            ITaskData taskData = task.getData();

            if (taskData instanceof SubmitHashData) {
                document = ((SubmitHashData) taskData).getFile();
            }

            onPostFileOrderComplete.postNotifyEvent((IPostFileHashOrderResult) result, document, task.getTimeToComplete());
        }

        updateBalance(true);

        if (trackedTask == task) trackedTask = null;
    }



    private void onTaskConfirmed(OrderTask task, IOffer offer) {
        // Without accounting the confirmation is dropped entirely, and no onOrderConfirmed event
        // is posted.
        if (accounting == null) return;

        accounting.onOrderConfirmed(offer);

        OrderData data = task.getData();

        // Hash uploads report the file and digest with the offer id; every other order reports
        // null for both.
        if (data instanceof SubmitHashData) {
            SubmitHashData hashData = (SubmitHashData) data;

            onOrderConfirmed.postNotifyEvent(hashData.getFile(), hashData.getDigest(), offer.offerId(), task.getAction());
        } else {
            onOrderConfirmed.postNotifyEvent(null, null, offer.offerId(), task.getAction());
        }
    }

    public void setAccounting(AccountingV1 accounting) {
        this.accounting = accounting;
    }


    /**
     * Runs the base NetworkListener handling first and then posts the swype events. Errors are
     * reported as OrderType.SwypeFast with action 1 and null retry data, so retrySendFileRequest
     * cannot repeat them. The done handler casts the result to ISwypeCodeOrderResult.
     */
    private class FastSwypeNetworkListener extends NetworkListener {
        @Override
        public void onNetworkRequestDone(NetworkRequest request, Object result) {
            super.onNetworkRequestDone(request, result);

            onSwypeCodeOrderComplete.postNotifyEvent((ISwypeCodeOrderResult) result, request.getTimeTookToComplete());
        }

        @Override
        public void onNetworkRequestError(NetworkRequest request, Exception exception) {
            super.onNetworkRequestError(request, exception);

            onOrderRequestFailed.postNotifyEvent(OrderType.SwypeFast, 1, null, exception);
        }
    }

    public interface GetOfferErrorListener {
        void onGetOfferError(OrderType orderType, OfferSet offerSet);
    }

    public interface OffersUpdatedListener {
        void onOffersUpdated(OfferSet offerSet);
    }
}
