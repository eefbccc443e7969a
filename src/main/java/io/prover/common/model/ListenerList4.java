/*
 * Keeps a duplicate-free list of listeners and delivers four-argument events to each one on a
 * Handler's thread. The supplied NotificationRunner decides what each listener does with the
 * arguments.
 */
package io.prover.common.model;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerList4<T, P, Q, R, S> {

    private final Handler handler;
    private final NotificationRunner<T, P, Q, R, S> notificationRunner;
    private final List<T> listeners;

    public ListenerList4(Handler handler, NotificationRunner<T, P, Q, R, S> notificationRunner) {
        // Copy-on-write lets notifyEvent iterate a snapshot without locking while add or remove
        // run at the same time.
        this.listeners = new CopyOnWriteArrayList<>();
        this.handler = handler;
        this.notificationRunner = notificationRunner;
    }

    public synchronized void add(T listener) {
        // Synchronized so the contains check and the add are atomic, keeping each listener at most
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void remove(T listener) {
        listeners.remove(listener);
    }

    public void postNotifyEvent(P p, Q q, R r, S s) {
        // Returns at once; delivery happens later on the handler's thread.
        handler.post(() -> notifyEvent(p,q,r,s));
    }

    private void notifyEvent(P p, Q q, R r, S s) {
        for (T listener : listeners) {
            notificationRunner.doNotification(listener, p,q,r,s);
        }
    }

    public interface NotificationRunner<T, P, Q, R, S> {
        void doNotification(T listener, P p, Q q, R r, S s);
    }
}
