/*
 * Tracks who referred the current user and lets the user change it. doSetReferrer sends the new
 * value as an email or otherwise, depending on its format; on success it reloads the referrer, and
 * that reply stores the referrer and clears changingReferrerTo. Every outcome ends in
 * onNetworkRequestDone, which redraws the referrer row if the adapter has one, and inserts it if
 * not, only after a successful reply.
 */
package io.prover.common.v1.prefs.referals.model;

import android.util.Patterns;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.prefs.referals.ReferralsRecyclerViewAdapter;
import io.prover.common.v1.prefs.referals.viewholder.ReferrerViewHolder;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.IReferralUser;

public class ReferrerModel {
    private final ProverTransport transport;
    private final ReferralsRecyclerViewAdapter adapter;

    public IReferralUser referrer;
    public boolean showButtons;
    public String changingReferrerTo;
    public boolean showProgress;

    /**
     * The get listener registers no start or cancel handler, so showProgress is raised only by set
     * requests.
     */
    private final INetworkRequestListener<IReferralUser> getReferrerListener = new INetworkRequestListener.Builder<IReferralUser>()
            .done(this::getReferrerDone)
            .error(this::onNetworkRequestError).build();
    private final INetworkRequestListener<String> setReferrerListener = new INetworkRequestListener.Builder<String>()
            .done(this::setReferrerDone)
            .error(this::onNetworkRequestError)
            .start(this::onNetworkRequestStart)
            .cancel(this::onNetworkRequestCancel)
            .build();
    private final ReferralsModel parent;

    public ReferrerModel(ReferralsModel parent) {
        this.parent = parent;
        transport = parent.transport;
        adapter = parent.adapter;
    }

    public void doSetReferrer(ReferrerViewHolder holder, String newReferrer) {
        changingReferrerTo = newReferrer;
        holder.showProgress();
        // Input matching Android's email pattern goes in the second argument; anything else is
        // sent in the first.
        if (Patterns.EMAIL_ADDRESS.matcher(newReferrer).matches()) {
            transport.setReferrer(null, newReferrer, setReferrerListener);
        } else {
            transport.setReferrer(newReferrer, null, setReferrerListener);
        }
    }

    public void updateReferrer() {
        transport.getReferrer(this.getReferrerListener);
    }


    public void onNetworkRequestStart(NetworkRequest networkRequest) {
        showProgress = true;
    }

    private void setReferrerDone(NetworkRequest networkRequest, String result) {
        showButtons = false;
        onNetworkRequestDone(true);
        // Reloads so the stored referrer matches the value just set.
        updateReferrer();
    }

    private void getReferrerDone(NetworkRequest networkRequest, IReferralUser result) {
        showButtons = false;
        referrer = result;
        changingReferrerTo = null;
        onNetworkRequestDone(true);
    }

    private void onNetworkRequestCancel(NetworkRequest networkRequest) {
        onNetworkRequestDone(false);
    }

    public void onNetworkRequestError(NetworkRequest networkRequest, Exception error) {
        onNetworkRequestDone(false);
        parent.onNetworkRequestError(networkRequest, error);
    }

    private void onNetworkRequestDone(boolean hadUpdate) {
        showProgress = false;
        // A negative position means the adapter has no referrer row yet.
        int pos = adapter.getItemPosition(ReferralsRecyclerViewAdapter.ViewType.REFERRER_ID);
        if (pos >= 0) {
            adapter.notifyItemChanged(pos);
        } else if (hadUpdate) {
            adapter.insertReferrer();
        }
    }
}
