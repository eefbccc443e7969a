/*
 * Keeps the current session in one shared instance whose volatile fields any thread may read.
 */
package io.prover.common.transport.base;

/**
 * Holds the current session. While a renew callback is set, a session read within
 * RENEW_BEFORE_EXPIRY of its end asks for one renewal.
 */
public enum SessionManager {
    INSTANCE;

    private static final long RENEW_BEFORE_EXPIRY = 60_000;

    private volatile Session session;
    private volatile Runnable renewCallback;
    /**
     * Remembers the session the callback last ran for, so further reads of that same session do
     * not run it again.
     */
    private volatile Session renewRequestedFor;

    public Session getSession() {
        Session s = session;
        Runnable renew = renewCallback;
        // For example, a session ending 45 000 ms from now gives 45 000 < 60 000, so the callback
        // runs on the reading thread; an expired session never triggers it.
        if (s != null && renew != null && renewRequestedFor != s && !s.expired()
                && s.expireTime() - System.currentTimeMillis() < RENEW_BEFORE_EXPIRY) {
            renewRequestedFor = s;
            renew.run();
        }
        return s;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public boolean isSessionValid() {
        Session s = session;
        return s != null && !s.expired();
    }

    public void setRenewCallback(Runnable renewCallback) {
        this.renewCallback = renewCallback;
    }
}
