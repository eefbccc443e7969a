package io.prover.common.transport.keeper;

import androidx.lifecycle.LiveData;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;

/**
 * Caches a network value. Reading it when missing or older than valueTimeout starts a fetch.
 */
public class LiveNetworkDataKeeper<T> extends LiveData<T> {
    // Timeout before new request is allowed
    private static final long MAX_REQUEST_TIME = 30_000;

    // Timeout after which the value is considered outdated
    private final long valueTimeout;

    // Timestamps
    private long startRequestTimestamp = 0;
    private long valueTimestamp;

    private volatile boolean updating = false;

    private final Executor<T> executor;

    private INetworkRequestListener<T> listener = new INetworkRequestListener.Builder<T>()
            .done(this::onNetRequestDone)
            .error(this::onNetRequestError)
            .build();

    public LiveNetworkDataKeeper(
            final long valueTimeout,
            final Executor<T> executor
    ) {
        this.valueTimeout = valueTimeout;
        this.executor = executor;
    }

    private void onNetRequestError(NetworkRequest request, Exception error) {
        // Reset start timestamp, so could force update
        this.startRequestTimestamp = 0;
        this.updating = false;
    }

    /**
     * postValue sets the value later on the main thread, and updating clears when that value is
     * set; a null result, which setValue does not count, clears it here.
     */
    private void onNetRequestDone(NetworkRequest request, T result) {
        // Reset start timestamp, so could force update
        this.startRequestTimestamp = 0;
        if (result == null) {
            this.updating = false;
        }

        // Set resolved timestamp
        this.valueTimestamp = System.currentTimeMillis();

        // Post new value
        this.postValue(result);
    }

    /**
     *
     * @param force Turn on ignoring startRequestTimestamp
     */
    public void update(final boolean force) {
        // Prevent double call sync calls
        if (this.updating) {
            return;
        }

        // Check already done or progress request
        if (!force && System.currentTimeMillis() - this.startRequestTimestamp < MAX_REQUEST_TIME) {
            return;
        }

        // force skips only the 30 s window, never the updating check.
        this.startRequestTimestamp = System.currentTimeMillis();
        this.updating = true;

        executor.executeRequest(listener);
    }

    public void clear() {
        this.postValue(null);
        // Zero makes isOutdated true before the posted null lands.
        this.valueTimestamp = 0;
    }

    public boolean isOutdated() {
        // super.getValue avoids re-entering the overriding getValue and its update.
        return super.getValue() == null || System.currentTimeMillis() - this.valueTimestamp >= this.valueTimeout;
    }

    @Override
    public T getValue() {
        if (isOutdated()) {
            update(true);

            // Callers get null now, and observers receive the fetched value.
            return null;
        } else {
            return super.getValue();
        }
    }

    @Override
    protected void setValue(T value) {
        super.setValue(value);

        if (value != null) {
            this.updating = false;
        }
    }

    public interface Executor<T> {
        void executeRequest(final INetworkRequestListener<T> listener);
    }
}
