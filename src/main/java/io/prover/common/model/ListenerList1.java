/*
 * Narrows the four-argument ListenerList4 to a single event argument, so listeners implement a
 * one-argument callback.
 */
package io.prover.common.model;

import android.os.Handler;

/**
 * ListenerList4 for events with 1 argument.
 */
public class ListenerList1<T, P> extends ListenerList4<T, P, Void, Void, Void> {

    public ListenerList1(Handler handler, NotificationRunner<T, P> notificationRunner) {
        // Wraps the runner in a four-argument one that drops q, r and s.
        super(handler, (listener, p, q, r, s) -> notificationRunner.doNotification(listener, p));
    }

    public void postNotifyEvent(P p) {
        // The three unused slots are posted as null, and the wrapped runner never reads them.
        postNotifyEvent(p, null, null, null);
    }

    public interface NotificationRunner<T, P> {
        void doNotification(T listener, P p);
    }
}
