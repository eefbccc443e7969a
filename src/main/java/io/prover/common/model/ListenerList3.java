/*
 * Lets a listener take exactly three event values, by adapting its runner to the four-value form
 * of ListenerList4.
 */
package io.prover.common.model;

import android.os.Handler;

/**
 * ListenerList4 for events with 3 arguments.
 */
public class ListenerList3<T, P, Q, R> extends ListenerList4<T, P, Q, R, Void> {

    public ListenerList3(Handler handler, NotificationRunner<T, P, Q, R> notificationRunner) {
        // s is dropped before the runner is called.
        super(handler, (listener, p, q, r, s) -> notificationRunner.doNotification(listener, p, q, r));
    }

    public void postNotifyEvent(P p, Q q, R r) {
        // The unused fourth slot is posted as null, and the wrapped runner never reads it.
        postNotifyEvent(p, q, r, null);
    }

    public interface NotificationRunner<T, P, Q, R> {
        void doNotification(T listener, P p, Q q, R r);
    }
}
