/*
 * Joins the start, done, error and cancel callbacks into one listener type. Its Builder lets
 * callers supply only the callbacks they need. build passes the chosen parts to a ListenerWrapper,
 * which forwards each event to its matching part. Events whose part was never set are silently
 * dropped.
 */
package io.prover.common.transport.base;

public interface INetworkRequestListener<T> extends INetworkRequestBasicListener<T>, INetworkRequestErrorListener, INetworkRequestStartListener, INetworkRequestCancelListener {

    /**
     * Setters may be called in any order and more than once; the last value wins, and unset
     * callbacks stay null.
     */
    class Builder<T> {

        INetworkRequestStartListener startListener;
        INetworkRequestBasicListener<T> doneListener;
        INetworkRequestErrorListener errorListener;
        INetworkRequestCancelListener cancelListener;

        public Builder() {

        }

        public Builder<T> start(INetworkRequestStartListener startListener) {
            this.startListener = startListener;
            return this;
        }

        public Builder<T> done(INetworkRequestBasicListener<T> doneListener) {
            this.doneListener = doneListener;
            return this;
        }

        public Builder<T> error(INetworkRequestErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder<T> cancel(INetworkRequestCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /**
         * Each call makes a new wrapper from the current fields, so setters called afterwards do
         * not change wrappers already built.
         */
        public INetworkRequestListener<T> build() {
            return new ListenerWrapper<>(startListener, doneListener, errorListener, cancelListener);
        }
    }

    /**
     * The null checks make each of the four callbacks optional.
     */
    class ListenerWrapper<T> implements INetworkRequestListener<T> {

        private final INetworkRequestStartListener startListener;
        private final INetworkRequestBasicListener<T> doneListener;
        private final INetworkRequestErrorListener errorListener;
        private final INetworkRequestCancelListener cancelListener;

        public ListenerWrapper(INetworkRequestStartListener startListener, INetworkRequestBasicListener<T> doneListener, INetworkRequestErrorListener errorListener, INetworkRequestCancelListener cancelListener) {
            this.startListener = startListener;
            this.doneListener = doneListener;
            this.errorListener = errorListener;
            this.cancelListener = cancelListener;
        }

        @Override
        public void onNetworkRequestStart(NetworkRequest request) {
            if (startListener != null) {
                startListener.onNetworkRequestStart(request);
            }
        }

        @Override
        public void onNetworkRequestDone(NetworkRequest request, T response) {
            if (doneListener != null) {
                doneListener.onNetworkRequestDone(request, response);
            }
        }

        @Override
        public void onNetworkRequestCancel(NetworkRequest request) {
            if (cancelListener != null) {
                cancelListener.onNetworkRequestCancel(request);
            }
        }

        @Override
        public void onNetworkRequestError(NetworkRequest request, Exception ex) {
            if (errorListener != null) {
                errorListener.onNetworkRequestError(request, ex);
            }
        }
    }
}
