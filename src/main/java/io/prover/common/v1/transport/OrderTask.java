/*
 * Drives one order on the main looper. start() sends the order transaction, and its success
 * schedules a result poll. Each poll that comes back still pending or failed schedules another,
 * until a final result reaches the complete listener. Polls wait per getDelay() and fire only
 * while the task is not cancelled and any lifecycle is STARTED or RESUMED; resume() restarts a
 * dropped poll. The requestPosted and requestRunning flags keep resume() from doubling a scheduled
 * or in-flight request.
 */
package io.prover.common.v1.transport;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.TransportModel;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;
import io.prover.common.v1.transport.request.OrderTransactionRequest;
import io.prover.common.v1.transport.responce.OrderResult;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an order transaction and then polls its result until it is no longer pending,
 * reporting it through {@link #compelte(OrderCompleteListener)}.
 */
@SuppressWarnings("WeakerAccess")
class OrderTask {

    private static final String KEY_DATA = "d";
    private static final String KEY_OFFER = "o";
    private static final String KEY_SUBTYPE = "t";
    /**
     * Set in start(). getDelay() measures elapsed time from it, so before start() it is 0 and the
     * later, longer delays apply.
     */
    private long startTimestamp;
    private long endTimestamp;
    /**
     * Delayed polls and postfake() callbacks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Poll delays in milliseconds, chosen by getDelay().
     */
    private static final int DELAY_SMALL = 2000;
    private static final int DELAY = 10000;
    private static final int DELAY_FILE_HASH = 20000;
    private volatile OrderCompleteListener orderCompleteListener;
    private volatile OrderConfirmedListener orderConfirmedListener;
    private volatile OrderRequestFailedListener orderRequestFailedListener;
    /**
     * Read only when a scheduled poll or fake result fires; a request already in flight keeps
     * running.
     */
    private boolean cancelled = false;
    /**
     * True from scheduling a poll until it fires, whether or not it then sends.
     */
    private boolean requestPosted = false;
    /**
     * True while an order or result request is in flight; RequestListener clears it on done, error
     * or cancel.
     */
    private boolean requestRunning;
    private final TransportModel.NetworkListener networkListener;

    public final IOffer offer;


    public final OrderType subType;
    public final OrderRequestData data;

    private final ProverTransport transport;
    private final Lifecycle lifecycle;

    public final GeoTag geoTag;

    private File file;

    private OrderTask(IOffer offer,
                      OrderRequestData data,
                      OrderType subType,
                      TransportModel.NetworkListener networkListener,
                      ProverTransport transport,
                      Lifecycle lifecycle) {
        this.offer = offer;
        this.data = data;
        this.subType = subType;
        this.networkListener = networkListener;
        this.transport = transport;
        this.lifecycle = lifecycle;
        geoTag = null;
    }

    /**
     * Builds the request data from the QR string, file hash and geo tag; callers pass null for the
     * parts their subtype does not use.
     */
    private OrderTask(IOffer offer,
                      String qrString,
                      byte[] fileHash,
                      OrderType subType,
                      GeoTag geoTag, TransportModel.NetworkListener networkListener,
                      ProverTransport transport, Lifecycle lifecycle) {
        this.offer = offer;
        this.networkListener = networkListener;
        this.transport = transport;
        this.lifecycle = lifecycle;

        this.geoTag = geoTag;
        this.data = new OrderRequestData(offer, qrString, fileHash, geoTag);

        this.subType = subType;
    }

    public static OrderTask requestQrCode(
            IOffer offer,
            String qrString,
            TransportModel.NetworkListener networkListener,
            ProverTransport transport, Lifecycle lifecycle) {
        // Any other offer type throws a RuntimeException.
        if (offer.orderType() != OrderType.QrCode) {
            throw new RuntimeException("expected offer type: QrCode, actual: " + offer.orderType());
        }
        return new OrderTask(offer, qrString, null, OrderType.QrCode, null, networkListener, transport, lifecycle);
    }

    public static OrderTask requestSwypeCode(IOffer offer,
                                             TransportModel.NetworkListener networkListener,
                                             ProverTransport transport, Lifecycle lifecycle) {

        // The three swype types keep their own type as the subtype; any other type throws.
        switch (offer.orderType()) {
            case SwypeServerDefault:
            case SwypeFull:
            case SwypeFast:
                return new OrderTask(offer, null, null, offer.orderType(), null, networkListener, transport, lifecycle);
            default:
                throw new RuntimeException("requestSwypeCode: unexpected order type: " + offer.orderType());
        }

    }

    public static OrderTask postFileHash(IOffer offer, byte[] fileHash, GeoTag geoTag,
                                         TransportModel.NetworkListener networkListener,
                                         ProverTransport transport, Lifecycle lifecycle) {

        // A swype offer posts its hash under the FileHash subtype and a HashNoSwype offer under
        // its own; both subtypes get the longer poll delays.
        switch (offer.orderType()) {
            case SwypeServerDefault:
            case SwypeFull:
            case SwypeFast:
                return new OrderTask(offer, null, fileHash, OrderType.FileHash, geoTag, networkListener, transport, lifecycle);
            case HashNoSwype:
                return new OrderTask(offer, null, fileHash, offer.orderType(), geoTag, networkListener, transport, lifecycle);
            default:
                throw new RuntimeException("postFileHash: unexpected offer type: " + offer.orderType());
        }

    }

    /**
     * Stores the subtype as its enum ordinal, so reordering OrderType changes what a saved value
     * means.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(KEY_OFFER, offer.toJson());
        obj.put(KEY_SUBTYPE, subType.ordinal());
        obj.put(KEY_DATA, data.toJson());
        return obj;
    }

    /**
     * Records the start time that getDelay() and getTimeTookToCompleteRequest() use, then sends
     * the order. Polling begins only once the order succeeds.
     */
    public OrderTask start() {
        startTimestamp = System.currentTimeMillis();
        // Set at once, as the request's start is posted, so resume() meanwhile adds no poll.
        requestRunning = true;
        transport.orderTransaction(offer, data, requestListener);
        return this;
    }

    private void postRunCheck() {
        // Marked before posting, so resume() queues no second poll while this one waits.
        requestPosted = true;
        handler.postDelayed(() -> {
            // Cleared first, so that a poll dropped by shouldPostCheck() can be restarted by
            // resume().
            requestPosted = false;
            if (shouldPostCheck()) {
                // Set before sending so the flag covers the gap until onNetworkRequestStart.
                requestRunning = true;
                transport.getTransactionResult(offer, data, requestCompleteListener);
            }
        }, getDelay());
    }

    /**
     * With no lifecycle, polling goes on for as long as the task is not cancelled.
     */
    private boolean shouldPostCheck() {
        if (cancelled) {
            return false;
        }
        if (lifecycle == null) {
            return true;
        }
        switch (lifecycle.getCurrentState()) {
            case INITIALIZED:
            case DESTROYED:
            // a stopped lifecycle is back at CREATED; resume() polls again
            case CREATED:
                return false;
            case STARTED:
            case RESUMED:
                return true;
            default:
                return false;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isRequestRunningNow() {
        return requestRunning;
    }

    public long getTimeTookToCompleteRequest() {
        // Gives 0 while no end time is recorded or the end time is not after the start.
        return endTimestamp <= startTimestamp ?
                0 : (endTimestamp - startTimestamp);
    }

    /**
     * Hash orders wait 40 s per poll in their first minute and 20 s after that; other orders wait
     * 2 s in their first 10 s and 10 s after that. E.g. a FileHash poll scheduled 30 s after start
     * waits 40 s.
     */
    private long getDelay() {
        switch (subType) {
            case FileHash:
            case HashNoSwype:
                if (System.currentTimeMillis() - startTimestamp < 60000) {
                    return DELAY * 4;
                } else {
                    return DELAY_FILE_HASH;
                }
            default: {
                if (System.currentTimeMillis() - startTimestamp < 10000) {
                    return DELAY_SMALL;
                } else {
                    return DELAY;
                }
            }
        }
    }

    /**
     * Pending results and errors both reschedule, so failed polls are retried until cancel() or
     * the lifecycle stops them. A final result records endTimestamp and goes to the complete
     * listener.
     */
    private INetworkRequestListener<OrderResult> requestCompleteListener = new RequestListener<OrderResult>() {


        @Override
        public void onNetworkRequestDone(NetworkRequest request, OrderResult result) {
            // super runs first, so requestRunning is already false before the next poll is
            // scheduled.
            super.onNetworkRequestDone(request, result);
            if (result.isStillPending()) {
                postRunCheck();
            } else {
                endTimestamp = System.currentTimeMillis();
                if (orderCompleteListener != null) {
                    orderCompleteListener.onOrderComplete(OrderTask.this, result);
                }
            }
        }

        @Override
        public void onNetworkRequestError(NetworkRequest request, Exception e) {
            super.onNetworkRequestError(request, e);
            postRunCheck();
        }

    };

    /**
     * Reports a made-up OrderResult after delay ms with no network call. requestRunning stays
     * unchanged, and a cancel() before it fires suppresses it.
     */
    public OrderTask postfake(int delay) {
        requestPosted = true;
        final OrderResult result = OrderResult.fake(offer, data);
        handler.postDelayed(() -> {
            requestPosted = false;
            endTimestamp = System.currentTimeMillis();
            if (!cancelled && orderCompleteListener != null) {
                orderCompleteListener.onOrderComplete(this, result);
            }
        }, delay);
        return this;
    }

    /**
     * Restarts polling after it was dropped, for example when the lifecycle stopped it. Does
     * nothing while a poll is already pending or a request is in flight.
     */
    public void resume() {
        if (!requestPosted && !requestRunning) {
            postRunCheck();
        }
    }

    public interface OrderRequestFailedListener {
        void onOrderRequestFailed(OrderTask orderTask, OrderTransactionRequest request, Exception e);
    }

    public interface OrderConfirmedListener {
        void onOrderConfirmed(OrderTask orderTask, IOfferResult response);
    }

    public interface OrderCompleteListener {
        void onOrderComplete(OrderTask orderTask, OrderResult response);
    }

    /**
     * These setters return this for chaining. Each listener is read when its response arrives, so
     * a listener set after that response misses it.
     */
    public OrderTask compelte(OrderCompleteListener orderCompleteListener) {
        this.orderCompleteListener = orderCompleteListener;
        return this;
    }

    public OrderTask confirmed(OrderConfirmedListener orderConfirmedListener) {
        this.orderConfirmedListener = orderConfirmedListener;
        return this;
    }

    public OrderTask failed(OrderRequestFailedListener orderRequestFailedListener) {
        this.orderRequestFailedListener = orderRequestFailedListener;
        return this;
    }

    /**
     * On success it schedules the first poll and then tells the confirmed listener. An error
     * reaches only the failed listener, with no retry and no polling.
     */
    private INetworkRequestListener<IOfferResult> requestListener = new RequestListener<IOfferResult>() {

        @Override
        public void onNetworkRequestDone(NetworkRequest request, IOfferResult result) {
            super.onNetworkRequestDone(request, result);
            postRunCheck();
            if (orderConfirmedListener != null) {
                orderConfirmedListener.onOrderConfirmed(OrderTask.this, result);
            }
        }

        @Override
        public void onNetworkRequestError(NetworkRequest request, Exception e) {
            super.onNetworkRequestError(request, e);
            if (orderRequestFailedListener != null) {
                // The cast relies on transport.orderTransaction issuing an
                // OrderTransactionRequest.
                orderRequestFailedListener.onOrderRequestFailed(OrderTask.this, (OrderTransactionRequest) request, e);
            }
        }

    };

    public File getFile() {
        return file;
    }

    /**
     * Returns this for chaining; the file is only held for callers.
     */
    public OrderTask setFile(File file) {
        this.file = file;
        return this;
    }

    /**
     * Base for both listeners: it forwards every event to networkListener and keeps requestRunning
     * in step.
     */
    private class RequestListener<T> implements INetworkRequestListener<T> {

        @Override
        public void onNetworkRequestStart(NetworkRequest request) {
            networkListener.onNetworkRequestStart(request);
            requestRunning = true;
        }

        @Override
        public void onNetworkRequestDone(NetworkRequest request, T result) {
            requestRunning = false;
            networkListener.onNetworkRequestDone(request, result);
        }

        /**
         * A cancelled request ends the order, and the complete listener gets a null result, so it
         * must accept null.
         */
        @Override
        public void onNetworkRequestCancel(NetworkRequest request) {
            networkListener.onNetworkRequestCancel(request);
            endTimestamp = System.currentTimeMillis();
            requestRunning = false;
            if (orderCompleteListener != null) {
                orderCompleteListener.onOrderComplete(OrderTask.this, null);
            }
        }

        @Override
        public void onNetworkRequestError(NetworkRequest request, Exception e) {
            networkListener.onNetworkRequestError(request, e);
            requestRunning = false;
        }
    }

}
