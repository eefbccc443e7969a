/*
 * Keeps a paged list of referral bonuses in step with the adapter. loadHead fetches the first
 * page, and loadMoreBonuses fetches the next one by handing the latest response back to the
 * transport as a cursor. Each reply is appended to bonusList and to the adapter, but a reply
 * marked as the list head clears both first, so a head fetch replaces the list. After
 * setRefreshing, the next head reply, cancel or error ends the refresh through the callback.
 */
package io.prover.common.v1.prefs.referals.model;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.prefs.referals.ReferralsRecyclerViewAdapter;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.IReferralBonus;
import io.prover.common.v1.transport.model.IReferralBonusesList;

import java.util.ArrayList;
import java.util.List;

public class BonusesModel implements INetworkRequestListener<IReferralBonusesList> {
    private final ProverTransport transport;

    private final ReferralsRecyclerViewAdapter adapter;
    private final ReferralsModel parent;
    /**
     * Cursor for the next page; it stays null until the first reply arrives.
     */
    private IReferralBonusesList latestResponse;
    private final ReferralsModel.OnRefreshDoneListener onRefreshDoneCallback;
    private boolean refreshing;

    final List<IReferralBonus> bonusList = new ArrayList<>();
    /**
     * Starts true so paging may begin, and becomes false once a reply reports the end of the list.
     */
    boolean hasMoreBonuses = true;
    boolean isLoadingBonuses = false;

    public BonusesModel(ReferralsModel parent, ReferralsModel.OnRefreshDoneListener onRefreshDoneCallback) {
        this.transport = parent.transport;
        this.adapter = parent.adapter;
        this.parent = parent;
        this.onRefreshDoneCallback = onRefreshDoneCallback;
    }

    public void loadHead() {
        isLoadingBonuses = true;
        transport.getReferrerBonuses(null, 0, this);
    }

    public void loadMoreBonuses() {
        // Allows one page request at a time, so repeated calls cannot fetch the same page twice.
        if (isLoadingBonuses) return;

        // With nothing loaded there is no cursor yet, so the first page is fetched instead.
        if(bonusList.size() == 0) {
            loadHead();
        } else {
            isLoadingBonuses = true;
            transport.getReferrerBonuses(latestResponse, 0, this);
        }
    }

    public boolean hasMoreBonuses() {
        return hasMoreBonuses;
    }

    public List<IReferralBonus> getBonuses() {
        return bonusList;
    }


    @Override
    public void onNetworkRequestStart(NetworkRequest request) {

    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, IReferralBonusesList result) {
        if (result.isListHead()) {
            bonusList.clear();
            adapter.clearBonuses();
            // Only a head reply ends a refresh; later page replies leave the flag alone.
            if(refreshing) {
                refreshing = false;
                onRefreshDoneCallback.onRefreshDone();
            }
        }
        latestResponse = result;
        isLoadingBonuses = false;
        bonusList.addAll(result.getBonuses());
        hasMoreBonuses = !result.isListEndReached();
        adapter.addBonuses(result.getBonuses(), hasMoreBonuses);
    }

    @Override
    public void onNetworkRequestCancel(NetworkRequest request) {
        isLoadingBonuses = false;
        if (refreshing) {
            refreshing = false;
            onRefreshDoneCallback.onRefreshDone();
        }
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception e) {
        isLoadingBonuses = false;
        parent.onNetworkRequestError(request, e);
        if (refreshing) {
            refreshing = false;
            onRefreshDoneCallback.onRefreshDone();
        }
    }

    public void setRefreshing() {
        refreshing = true;
    }

    public boolean isRefreshing() {
        return refreshing;
    }
}
