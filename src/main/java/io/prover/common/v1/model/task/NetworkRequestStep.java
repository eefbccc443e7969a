package io.prover.common.v1.model.task;

import io.prover.common.transport.base.INetworkRequestBasicListener;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.transport.api2.ProverTransport;

/**
 * Step that is done through a network request.
 *
 */
public abstract class NetworkRequestStep<Result, D extends ITaskData> extends TaskStep<D> {

    protected NetworkRequest request;

    /**
     * Method references are bound to this instance, so subclasses that override
     * onNetworkRequestDone or onNetworkError receive these callbacks.
     */
    protected INetworkRequestBasicListener<Result> networkListener = new INetworkRequestListener.Builder<Result>()
            .done(this::onNetworkRequestDone)
            .error(this::onNetworkError)
            .build();

    /**
     * Instance of transport to be used to make the requests
     */
    protected final ProverTransport transport;

    public NetworkRequestStep(int step, ProverTransport transport, D data, OnStepDoneListener doneCallback, OnStepErrorListener errorCallback) {
        super(step, data, doneCallback, errorCallback);
        this.transport = transport;
    }

    @Override
    public void cancel() {
        // Set before the request is cancelled, so any done or error notification the request still
        // delivers is dropped by notifyDone or notifyError.
        cancelled.set(true);
        // Read the field once so the null check and the cancel act on the same request, even if
        // onNetworkError clears it meanwhile.
        NetworkRequest request = this.request;
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Handles network error by resetting the request and then propagating error to
     * the step's listener. Override to customize.
     *
     * @param sender request that failed
     * @param result error
     */
    protected void onNetworkError(NetworkRequest sender, Exception result) {
        // Cleared so a later cancel() does not act on a request that has already failed.
        request = null;
        notifyError(result);
    }

    /**
     * Handles network done event by doing anything that should be done in this step
     * on the response object.
     *
     * @param sender request that finished
     * @param result response of the request
     */
    protected abstract void onNetworkRequestDone(NetworkRequest sender, Result result);
}
