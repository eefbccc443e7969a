/*
 * Declares the transport's API for the screens: starting QR code, swype code and file-hash orders,
 * switching work on and off with the activity lifecycle, and saving and resuming a task in
 * SharedPreferences. Results come back through the public listener lists, one per event. All lists
 * share one Handler on the main looper. Screens add themselves to the lists they need and remove
 * themselves when done, as MainActivity does in onCreate and onDestroy. Implementations fire
 * events through the lists, and they can pass requestAmountHandler wherever a running-request
 * count is reported.
 */
package io.prover.common.transport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.prover.common.model.ListenerList1;
import io.prover.common.model.ListenerList2;
import io.prover.common.model.ListenerList3;
import io.prover.common.model.ListenerList4;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.writeable.IWriteableDocument;

/**
 * What the screens ask of the transport, and the events it posts back to them on the main thread.
 */
public abstract class TransportModel {

    /**
     * Shared by every list below and bound to the main looper, so events posted through it run on
     * the main thread whichever thread posts them.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each list gets a method reference that calls the one method of its listener interface with
     * the event's values; the Long is the order's time to complete.
     */
    public final ListenerList2<OnQrCodeOrderCompleteListener, IQrCodeOrderResult, Long> onQrCodeOrderComplete =
            new ListenerList2<>(handler, OnQrCodeOrderCompleteListener::onQrCodeOrderComplete);

    public final ListenerList2<OnSwypeCodeOrderCompleteListener, ISwypeCodeOrderResult, Long> onSwypeCodeOrderComplete =
            new ListenerList2<>(handler, OnSwypeCodeOrderCompleteListener::onSwypeCodeOrderComplete);

    public final ListenerList3<OnPostFileOrderCompleteListener, IPostFileHashOrderResult, IWriteableDocument, Long> onPostFileOrderComplete =
            new ListenerList3<>(handler, OnPostFileOrderCompleteListener::onPostFileOrderComplete);

    /**
     * The action is boxed as Integer here and unboxed into the listener's int parameter.
     */
    public final ListenerList4<OnOrderRequestFailedListener, OrderType, Integer, IOrderData, Exception> onOrderRequestFailed =
            new ListenerList4<>(handler, OnOrderRequestFailedListener::onOrderRequestFailed);

    /**
     * Carries the document, its digest bytes, the offer id and the action.
     */
    public final ListenerList4<OnOrderConfirmedListener, IWriteableDocument, byte[], String, Integer> onOrderConfirmed =
            new ListenerList4<>(handler, OnOrderConfirmedListener::onOrderConfirmed);

    public final ListenerList1<OnRequestAmountChangedListener, Integer> onRequestAmountChanged =
            new ListenerList1<>(handler, OnRequestAmountChangedListener::onRequestAmountChanged);

    /**
     * Hands the transport's running request count on to onRequestAmountChanged.
     */
    protected final OnRequestAmountChangedListener requestAmountHandler = onRequestAmountChanged::postNotifyEvent;

    /**
     * MainActivity turns this off in onPause.
     */
    public abstract void setBeReadyToWork(boolean value);

    public abstract int getTotalExecutingRequests();

    /**
     * True when the order was started; MainActivity then keeps its FAB disabled until a completion
     * or failure event.
     */
    public abstract boolean requestQrCode(String content);

    public abstract boolean requestSwypeCode();

    public abstract boolean postFileHash(IWriteableDocument writeableDocument, ISwypeCodeOrderResult result, byte[] keccak256, GeoTag geoTag);

    public abstract boolean postFileHashNoSwype(IWriteableDocument writeableDocument, byte[] keccak256, IPosfFileOfferHolder offerHolder, GeoTag geoTag);

    public abstract IPosfFileOfferHolder getPostFileNoHashOfferHolder();

    public abstract void onActivityResume();

    public abstract void onActivityPause();

    /**
     * Takes the same preferences as persistTask; MainActivity disables its FAB when this returns
     * true.
     */
    public abstract boolean resumeTask(SharedPreferences preferences, Context context);

    /**
     * MainActivity calls this in onStop.
     */
    public abstract void persistTask(SharedPreferences preferences);

    /**
     * Logs the requests that the model's own calls make.
     */
    @SuppressWarnings("rawtypes")
    public class NetworkListener implements INetworkRequestListener {
        @Override
        public void onNetworkRequestStart(NetworkRequest request) {
            Log.d("io.prover.Transport", "start: " + request);
        }

        @Override
        public void onNetworkRequestDone(NetworkRequest request, Object response) {
            Log.d("io.prover.Transport", "done: " + request);
        }

        @Override
        public void onNetworkRequestError(NetworkRequest request, Exception ex) {
            // Errors are logged as warnings with the exception's stack trace, and the other events
            // at debug level, all under the same tag.
            Log.w("io.prover.Transport", "error: " + request, ex);
        }

        @Override
        public void onNetworkRequestCancel(NetworkRequest request) {
            Log.d("io.prover.Transport", "cancel: " + request);
        }
    }

    public interface OnQrCodeOrderCompleteListener {
        void onQrCodeOrderComplete(IQrCodeOrderResult result, long timeToComplete);
    }

    public interface OnSwypeCodeOrderCompleteListener {
        void onSwypeCodeOrderComplete(ISwypeCodeOrderResult result, long timeToComplete);
    }

    public interface OnPostFileOrderCompleteListener {
        void onPostFileOrderComplete(IPostFileHashOrderResult result, IWriteableDocument document, long timeToComplete);
    }

    public interface OnOrderRequestFailedListener {
        void onOrderRequestFailed(OrderType orderType, int action, IOrderData orderData, Exception error);
    }

    public interface OnOrderConfirmedListener {
        void onOrderConfirmed(IWriteableDocument document, byte[] digest, String offerId, int action);
    }

    public interface OnRequestAmountChangedListener {
        /**
         * The counts that requestAmountHandler receives arrive here through
         * onRequestAmountChanged, on the main thread.
         */
        void onRequestAmountChanged(int amount);
    }
}
