/*
 * Owns the shared transport, adapter and view for the referrals screen and builds four sub-models
 * from them: referrer, bonuses, referral tree and earnings. The constructor starts all four loads
 * at once. A refresh flags three of the sub-models and reloads; each one calls onChildRefreshDone
 * when its own refresh ends. Network errors from all four sub-models end up as a short snackbar.
 */
package io.prover.common.v1.prefs.referals.model;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.prefs.referals.ReferralsRecyclerViewAdapter;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.ProverTransport;

import java.util.ArrayList;
import java.util.List;

public class ReferralsModel {
    final View root;
    final Context context;
    final ProverTransport transport;
    final ReferralsRecyclerViewAdapter adapter;
    private final ReferrerModel referrer;
    private final OnRefreshDoneListener refreshDoneListener;
    public final BonusesModel bonuses;
    public final ReferralsTreeModel referrals;
    public final EarningsModel earnings;
    private final List<ReferralInList> referralsList = new ArrayList<>();

    public ReferralsModel(Context context, View root, final ReferralsRecyclerViewAdapter adapter, OnRefreshDoneListener refreshDoneListener) {
        this.root = root;
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        this.transport = ProverTransport.getInstance(context);
        this.adapter = adapter;
        this.refreshDoneListener = refreshDoneListener;

        // The sub-models read transport, adapter and context from this object, so those fields
        // must be set before this point.
        referrer = new ReferrerModel(this);
        bonuses = new BonusesModel(this, this::onChildRefreshDone);
        referrals = new ReferralsTreeModel(this, this::onChildRefreshDone);
        earnings = new EarningsModel(this, this::onChildRefreshDone);

        loadRequiredItems();
    }

    private void loadRequiredItems() {
        referrer.updateReferrer();
        referrals.loadRootUser();
        earnings.loadAll();
        bonuses.loadHead();
    }

    public ReferrerModel getReferrer() {
        return referrer;
    }

    public List<ReferralInList> getReferralsList() {
        return referralsList;
    }

    public void onNetworkRequestError(NetworkRequest networkRequest, Exception error) {
        Snackbar.make(root, ErrorHelper.getErrorMessage(error, root.getContext()), Snackbar.LENGTH_SHORT).show();
    }

    public void refresh() {
        bonuses.setRefreshing();
        referrals.setRefreshing();
        earnings.setRefreshing();
        loadRequiredItems();
    }

    private void onChildRefreshDone() {
        // Each sub-model clears its own flag before calling here, so the last one to finish
        // triggers the outer listener.
        if(!bonuses.isRefreshing() && !referrals.isRefreshing() && !earnings.isRefreshing()) {
            if(refreshDoneListener!= null)
                refreshDoneListener.onRefreshDone();
        }
    }

    public interface OnRefreshDoneListener {
        void onRefreshDone();
    }
}
