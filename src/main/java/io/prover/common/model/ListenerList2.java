/*
 * Lets a listener take exactly two event values, by adapting its runner to the four-value form of
 * ListenerList4.
 */
package io.prover.common.model;

import android.os.Handler;

/**
 * ListenerList4 for events with 2 arguments.
 */
public class ListenerList2<T, P, Q> extends ListenerList4<T, P, Q, Void, Void> {

    public ListenerList2(Handler handler, NotificationRunner<T, P, Q> notificationRunner) {
        // r and s are dropped before the runner is called.
        super(handler, (listener, p, q, r, s) -> notificationRunner.doNotification(listener, p, q));
    }

    public void postNotifyEvent(P p, Q q) {
        // The two unused slots are posted as null, and the wrapped runner never reads them.
        postNotifyEvent(p, q, null, null);
    }

    public interface NotificationRunner<T, P, Q> {
        void doNotification(T listener, P p, Q q);
    }
}
