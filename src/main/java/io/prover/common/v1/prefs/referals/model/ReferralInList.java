/*
 * One node of the referral tree as shown in a list, holding a user, its depth, its loaded children
 * and whether it is expanded. Each node keeps two counters for its whole subtree: how many nodes
 * can expand and how many are expanded. Every change is pushed up through the parent chain, so the
 * root can tell at once whether everything is expanded.
 */
package io.prover.common.v1.prefs.referals.model;

import io.prover.common.v1.transport.model.IReferralUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReferralInList {
    public final IReferralUser user;
    public final int level;
    public boolean expanded = false;
    public final List<ReferralInList> referrals;
    public boolean isLoading;

    /**
     * Counts this node itself, if it has direct referrals, plus every expandable descendant loaded
     * so far.
     */
    private int expandableTotalNodes;
    private int expandedTotalNodes;
    private final ReferralInList parent;

    public ReferralInList(IReferralUser user, int level, ReferralInList parent) {
        this.parent = parent;
        this.user = user;
        this.level = level;
        // The initial capacity comes from the child count reported for the user.
        referrals = new ArrayList<>(user.getDirectReferralsCount());
        expandableTotalNodes = user.getDirectReferralsCount() > 0 ? 1 : 0;
    }

    public List<ReferralInList> getReferrals() {
        return Collections.unmodifiableList(referrals);
    }

    public boolean areAllChildrenExpanded() {
        return expandableTotalNodes == expandedTotalNodes;
    }

    void setDirectReferrals(List<? extends IReferralUser> list) {
        referrals.clear();
        expandableTotalNodes = 1; // Just in case it was not true till now

        int childLevel = level + 1;
        int expandableChildren = 0;
        for (IReferralUser child : list) {
            referrals.add(new ReferralInList(child, childLevel, this));
            if (child.getDirectReferralsCount() > 0) expandableChildren += 1;
        }
        addTotalExpandableChildren(expandableChildren);
    }

    void collapse() {
        if (parent != null) {
            // The parent chain must lose this node's whole expanded count before collapseInt
            // resets it to zero; in the reverse order it would subtract zero.
            parent.onExpandedChildrenChanged(-expandedTotalNodes);
        }
        collapseInt();
    }

    void expand() {
        expanded = true;
        ++expandedTotalNodes;
        if (parent != null) parent.onExpandedChildrenChanged(1);
    }

    private void addTotalExpandableChildren(int expandableChildren) {
        expandableTotalNodes += expandableChildren;
        if (parent != null) parent.addTotalExpandableChildren(expandableChildren);
    }

    private void onExpandedChildrenChanged(int delta) {
        expandedTotalNodes += delta;
        if (parent != null) parent.onExpandedChildrenChanged(delta);
    }

    private void collapseInt() {
        expanded = false;
        expandedTotalNodes = 0;
        for (ReferralInList referral : referrals) {
            if (referral.expanded) {
                referral.collapseInt();
            }
        }
    }

    @Override
    public int hashCode() {
        return user.getCode().hashCode();
    }
}
