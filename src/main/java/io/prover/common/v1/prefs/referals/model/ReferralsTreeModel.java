/*
 * Loads the current user as the tree root and then loads referral children on demand. It turns
 * onReferralUserClick and onExpandAllClick into expand and collapse calls on ReferralInList nodes,
 * with matching adapter updates. Child lists arrive asynchronously, so each node asked for is
 * stored in nonEmptyReferrals under its user code and matched to its reply by the reply's root
 * user code. In expand-all mode, each freshly loaded node requests every child that has referrals,
 * so the tree is loaded level by level. The root row is redrawn whenever the all-expanded state
 * flips.
 */
package io.prover.common.v1.prefs.referals.model;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.prefs.referals.ReferralsRecyclerViewAdapter;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.referral.request.GetReferralsRequest;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.v1.transport.model.ReferralUserList;

import java.util.HashMap;

public class ReferralsTreeModel implements INetworkRequestListener {
    /**
     * Maps a user code to the node whose children were requested; cleared when a new root arrives.
     */
    private HashMap<String, ReferralInList> nonEmptyReferrals = new HashMap<>();
    private ReferralInList root;
    /**
     * Set by expand all and cleared by any manual collapse; while it is set, each loaded child
     * list triggers loads of its own children.
     */
    private boolean doExpandAll;
    private final ReferralsModel parent;
    private final ProverTransport transport;
    private final ReferralsRecyclerViewAdapter adapter;
    private final ReferralsModel.OnRefreshDoneListener onRefreshDoneCallback;
    private final String currentUserEmail;
    private boolean refreshing;

    public ReferralsTreeModel(ReferralsModel parent, ReferralsModel.OnRefreshDoneListener onRefreshDoneCallback) {
        this.parent = parent;
        this.transport = parent.transport;
        this.adapter = parent.adapter;
        this.onRefreshDoneCallback = onRefreshDoneCallback;
        this.currentUserEmail = AuthManager.getInstance(parent.context).getStoredLogin();
    }

    public IReferralUser getRootUser() {
        return root == null ? null : root.user;
    }

    public ReferralInList getRoot() {
        return root;
    }

    public boolean isCollapseReferrals() {
        return root == null || !root.expanded;
    }

    public void onReferralUserClick(ReferralInList userInList) {
        if (root == null) return;

        // A null argument stands for the root row itself.
        if (userInList == null) {
            if (root.user == null || root.user.getDirectReferralsCount() == 0) return;

            // The first click fetches the root's children, which expand later in consume; later
            // clicks just expand.
            if (root.referrals.size() == 0) {
                loadUserChildren(root);
            } else {
                root.expand();
            }
            adapter.showReferralTreeRoot(root);
        } else {
            if (userInList.user.getDirectReferralsCount() == 0) return;

            // Taken before the change, so the root row is redrawn only when the all-expanded state
            // actually flips.
            boolean expandAll = root.areAllChildrenExpanded();
            if (userInList.expanded) {
                userInList.collapse();
                adapter.collapseReferral(userInList);
                doExpandAll = false;
            } else {
                expandUser(userInList);
            }
            if(expandAll != root.areAllChildrenExpanded()) {
                adapter.refreshItem(root);
            }
        }
    }

    private void loadUserChildren(ReferralInList userInList) {
        // A list already on its way is not asked for again.
        if (userInList.isLoading) return;
        nonEmptyReferrals.put(userInList.user.getCode(), userInList);
        userInList.isLoading = true;
        transport.getReferrals(userInList.user, this);
    }

    public void onExpandAllClick() {
        if (root == null) return;

        // When everything is already expanded, the button acts as a click on the root, which
        // collapses the root and its whole subtree.
        if(root.areAllChildrenExpanded()) {
            onReferralUserClick(root);
        } else {
            doExpandAll = true;
            expandRecursive(root);
        }
    }

    private void expandUser(ReferralInList userInList) {
        if (userInList.referrals.size() == 0) {
            loadUserChildren(userInList);
        } else {
            userInList.expand();
            adapter.expandReferral(userInList);
        }
    }

    private void expandRecursive(ReferralInList userInList) {
        // Leaves are skipped. Unloaded nodes only get a load request here, and their children are
        // reached later from consume because doExpandAll is set.
        if (userInList.user.getDirectReferralsCount() == 0) return;

        if (!userInList.expanded) {
            expandUser(userInList);
            adapter.refreshItem(userInList);
        }
        for (ReferralInList child : userInList.referrals) {
            expandRecursive(child);
        }
    }

    void loadRootUser() {
        transport.getReferralUser(true, null, null, this);
    }

    @Override
    public void onNetworkRequestStart(NetworkRequest request) {

    }

    @Override
    public void onNetworkRequestDone(NetworkRequest request, Object result) {
        // This listener serves two reply types: the root user and a child list.
        if(result instanceof IReferralUser) {
            consume((IReferralUser)result);
        } else if(result instanceof ReferralUserList) {
            consume((ReferralUserList)result);
        }
    }

    @Override
    public void onNetworkRequestCancel(NetworkRequest request) {
        if (refreshing) {
            refreshing = false;
            onRefreshDoneCallback.onRefreshDone();
        }
    }

    @Override
    public void onNetworkRequestError(NetworkRequest request, Exception e) {
        parent.onNetworkRequestError(request, e);
        // A child list that failed can be asked for again.
        if (request instanceof GetReferralsRequest) {
            ReferralInList failed = nonEmptyReferrals.get(((GetReferralsRequest) request).getRootUser().getCode());
            if (failed != null) failed.isLoading = false;
        }
        if (refreshing) {
            refreshing = false;
            onRefreshDoneCallback.onRefreshDone();
        }
    }

    private void consume(IReferralUser referralUser) {
        // On refresh, the old root is collapsed in the adapter first. The refresh counts as done
        // once a user reply arrives, even one that is not the current user.
        if(refreshing) {
            if(root != null) {
                root.collapse();
                adapter.collapseReferral(root);
            }
            refreshing = false;
            onRefreshDoneCallback.onRefreshDone();
        }
        // A reply that is not the current user leaves root unchanged. Replies still due for the
        // old tree's nodes are dropped.
        if (referralUser.isCurrentUser()) {
            nonEmptyReferrals.clear();
            root = new ReferralInList(referralUser, 0, null);
            adapter.showCurrentUser();
        }
    }

    private void consume(ReferralUserList referralUsers) {
        ReferralInList parentInList = nonEmptyReferrals.get(referralUsers.getRootUser().getCode());
        if (parentInList != null) {
            // Same flip check as in onReferralUserClick, taken before the new children raise the
            // expandable count.
            boolean expandAll = root.areAllChildrenExpanded();
            parentInList.isLoading = false;
            parentInList.setDirectReferrals(referralUsers.getReferrals());
            parentInList.expand();
            adapter.expandReferral(parentInList);
            if(doExpandAll) {
                for (ReferralInList child : parentInList.referrals) {
                    if (child.user.getDirectReferralsCount() > 0) loadUserChildren(child);
                }
                adapter.refreshItem(parentInList);
            }
            if(expandAll != root.areAllChildrenExpanded()) {
                adapter.refreshItem(root);
            }
        }
    }

    public void setRefreshing() {
        refreshing = true;
    }

    public boolean isRefreshing() {
        return refreshing;
    }
}
