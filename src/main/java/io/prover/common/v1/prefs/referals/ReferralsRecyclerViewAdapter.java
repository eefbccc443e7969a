/*
 * Feeds a RecyclerView with a referrals screen held as one flat list, mValues, whose rows are
 * boxed ViewType markers, ReferralInList tree nodes or IReferralBonus entries, and getItemViewType
 * maps each kind to a row type. The constructor builds the first list from ReferralsModel through
 * composeValues. Later changes arrive through the public insert, show, add, expand, collapse and
 * clear methods, which edit mValues and then send the matching notify call so positions stay in
 * step. Binding the LOADING row asks the model for the next bonus page, and bonus rows are kept in
 * front of that spinner.
 */
package io.prover.common.v1.prefs.referals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.v1.R;
import io.prover.common.v1.prefs.referals.model.ReferralInList;
import io.prover.common.v1.prefs.referals.model.ReferralsModel;
import io.prover.common.v1.prefs.referals.model.ReferrerModel;
import io.prover.common.v1.prefs.referals.viewholder.BonusViewHolder;
import io.prover.common.v1.prefs.referals.viewholder.EarningsContainerViewHolder;
import io.prover.common.v1.prefs.referals.viewholder.LoggedAsViewHolder;
import io.prover.common.v1.prefs.referals.viewholder.QualificationViewHolder;
import io.prover.common.v1.prefs.referals.viewholder.ReferralViewHolder;
import io.prover.common.v1.prefs.referals.viewholder.ReferrerViewHolder;
import io.prover.common.v1.prefs.referals.viewholder.UidViewHolder;
import io.prover.common.v1.transport.model.IReferralBonus;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.v1.utils.ArrayListWithRange;
import io.prover.common.v1.utils.DividerFilterItemDecoration;
import io.prover.common.v1.utils.StableIdHolder;
import io.prover.common.view.TypedViewHolder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;

/**
 * Implements the divider filter so the decoration can ask, per position, whether to draw a
 * divider.
 */
public class ReferralsRecyclerViewAdapter extends RecyclerView.Adapter<TypedViewHolder> implements DividerFilterItemDecoration.IDecorationFilter {

    /**
     * Rows in display order, where the index is the adapter position. Markers are boxed Integers,
     * so indexOf(ViewType.X) finds them by value through Integer.equals.
     */
    private final ArrayListWithRange<Object> mValues = new ArrayListWithRange<>();
    /**
     * Gives each row object the long id that getItemId returns, which stable ids require.
     */
    private final StableIdHolder idHolder = new StableIdHolder();

    /**
     * With source retention the annotation only checks int arguments at compile time; the
     * constants are the marker values stored in mValues and returned by getItemViewType.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
        int LOADING = 0;
        int LOGGED_AS = 1;
        int USER_ID = 2;
        int REFERRER_ID = 3;
        int REFERRAL = 4;
        int QUALIFICATION_STATUS = 5;
        int EARNINGS = 6;
        int BONUS_HISTORY_TITLE = 7;
        int BONUS_HISTORY_ITEM = 8;
    }

    private final View.OnClickListener doLogoutCallback;
    private final ReferralsModel model;

    ReferralsRecyclerViewAdapter(Context context, View fragmentContainer, View.OnClickListener doLogoutCallback, ReferralsModel.OnRefreshDoneListener refreshDoneListener) {
        // RecyclerView forbids changing this once observers are registered, so it is set before
        // any rows exist.
        setHasStableIds(true);
        this.doLogoutCallback = doLogoutCallback;
        // The model receives this adapter and must exist before composeValues, which reads its
        // referrer, referrals and bonuses.
        model = new ReferralsModel(context, fragmentContainer, this, refreshDoneListener);
        composeValues();
    }

    private void composeValues() {
        mValues.clear();
        mValues.add(ViewType.LOGGED_AS);
        ReferrerModel referrerModel = model.getReferrer();
        if (referrerModel != null && referrerModel.referrer != null) {
            mValues.add(ViewType.REFERRER_ID);
        }
        IReferralUser rootUser = model.referrals.getRootUser();

        if (rootUser != null) {
            mValues.add(ViewType.USER_ID);
            if (model.referrals.isCollapseReferrals()) {
                mValues.add(ViewType.REFERRAL);
            } else {
                mValues.addAll(model.getReferralsList());
            }
            mValues.add(ViewType.QUALIFICATION_STATUS);
        }
        mValues.add(ViewType.EARNINGS);
        // Only a root user pushes the count past three: without one the list holds at most
        // LOGGED_AS, REFERRER_ID and EARNINGS, while with one it holds at least LOGGED_AS,
        // USER_ID, QUALIFICATION_STATUS and EARNINGS, so bonus history appears only once a user is
        // loaded.
        if (mValues.size() > 3) {
            mValues.add(ViewType.BONUS_HISTORY_TITLE);
            mValues.addAll(model.bonuses.getBonuses());
        }
        // The spinner stays while bonus pages remain or while the referrer or root user is still
        // null.
        if (model.bonuses.hasMoreBonuses() || (referrerModel == null || rootUser == null)) {
            mValues.add(ViewType.LOADING);
        }
    }

    /**
     * Insert referrerID when referrer has ID
     */
    public void insertReferrer() {
        // Index 1 is directly after LOGGED_AS, which composeValues always puts at index 0.
        mValues.add(1, ViewType.REFERRER_ID);
        notifyItemInserted(1);
    }

    /**
     * Insert user details in ViewHolder
     */
    public void showCurrentUser() {
        int idx = mValues.indexOf(ViewType.USER_ID);
        if (idx >= 0) {
            // Rebinds USER_ID and the two rows after it; in the collapsed layout those are
            // REFERRAL and QUALIFICATION_STATUS.
            notifyItemRangeChanged(idx, 3);
        } else {
            // New rows go after the leading LOGGED_AS and REFERRER_ID rows, ahead of EARNINGS.
            int position = getPositionAfterTypes(ViewType.LOGGED_AS, ViewType.REFERRER_ID);
            if (model.referrals.getRootUser() != null) {
                mValues.add(position, ViewType.USER_ID);
                if (model.referrals.isCollapseReferrals()) {
                    mValues.add(position + 1, ViewType.REFERRAL);
                    mValues.add(position + 2, ViewType.QUALIFICATION_STATUS);
                    notifyItemRangeInserted(position, 3);
                } else {
                    List<ReferralInList> referrals = model.getReferralsList();

                    mValues.addAll(position + 1, referrals);
                    mValues.add(position + 1 + referrals.size(), ViewType.QUALIFICATION_STATUS);
                    // The count covers USER_ID, every referral and QUALIFICATION_STATUS; for
                    // example, 4 referrals at position 2 insert 6 rows, positions 2 to 7.
                    notifyItemRangeInserted(position, referrals.size() + 2);
                }
            }
        }
    }

    public void addBonuses(Collection<? extends IReferralBonus> referralBonus, boolean hasMoreBonuses) {
        // The last row is read without a size check, so the list must not be empty; composeValues
        // always leaves at least LOGGED_AS and EARNINGS.
        Object o = mValues.get(mValues.size() - 1);

        boolean removeProgress = o instanceof Integer && (Integer) o == ViewType.LOADING;

        if (referralBonus.size() > 0) {
            // On the last page the spinner is removed first, so new bonuses land at the true end
            // of the list.
            if (removeProgress && !hasMoreBonuses) {
                int idx = mValues.size() - 1;
                mValues.remove(idx);
                notifyItemRemoved(idx);//replace spinner to normal item
                removeProgress = false;
            }
            int idx = mValues.size();
            // While the spinner stays, bonuses are inserted before it so it remains the last row.
            if (removeProgress) idx--;

            int insertIdx = idx;
            int delta = 0;
            // The title is added on the first non-empty page only, and delta counts it in the
            // inserted range.
            if (mValues.indexOf(ViewType.BONUS_HISTORY_TITLE) == -1) {
                mValues.add(idx, ViewType.BONUS_HISTORY_TITLE);
                insertIdx = idx + 1;
                delta = 1;
            }

            mValues.addAll(insertIdx, referralBonus);
            // Example: rows end with EARNINGS and LOADING at 4 and 5, two bonuses arrive with more
            // to come: idx is 5, the title goes to 5, bonuses to 6 and 7, the spinner moves to 8,
            // and the else branch reports 3 rows from 5.
            int deltaIdx = referralBonus.size() + delta;
            if (hasMoreBonuses && !removeProgress) {
                mValues.add(ViewType.LOADING);
                // Reached only when no spinner was present, so the appended spinner is counted in
                // the inserted range.
                notifyItemRangeInserted(idx, deltaIdx + 1);
            } else {
                notifyItemRangeInserted(idx, deltaIdx);
            }
        } else {
            if (hasMoreBonuses && !removeProgress) {
                mValues.add(ViewType.LOADING);
                notifyItemInserted(mValues.size() - 1);
            } else if (removeProgress && !hasMoreBonuses) {
                mValues.remove(mValues.size() - 1);
                // After the removal, size equals the spinner's former index.
                notifyItemRemoved(mValues.size());
            }
        }
    }

    /**
     * Find position in list that is immediately after all provided {@code ViewType}'s in the list
     */
    private int getPositionAfterTypes(@ViewType int... types) {
        // Returns the first index whose row type is not among types; if every row matches, it
        // returns the last index, and -1 for an empty list.
        int i = 0;
        while (true) {
            if (i >= mValues.size()) {
                return mValues.size() - 1;
            }
            int viewType = getItemViewType(i);

            boolean match = false;
            for (int type : types){
                if (type == viewType){
                    match = true;
                    break;
                }
            }
            if (!match){
                return i;
            }
            i++;
        }
    }

    @Override
    public TypedViewHolder onCreateViewHolder(ViewGroup parent, @ViewType int viewType) {

        // LOGGED_AS and EARNINGS get the logout callback and model.earnings here, since
        // onBindViewHolder has no case for them.
        switch (viewType) {
            case ViewType.LOADING:
                return TypedViewHolder.inflate(parent, R.layout.p_progress_in_list, viewType);
            case ViewType.LOGGED_AS:
                return new LoggedAsViewHolder(parent, viewType, doLogoutCallback);
            case ViewType.USER_ID:
                return new UidViewHolder(parent, viewType);
            case ViewType.REFERRER_ID:
                return new ReferrerViewHolder(parent, viewType, this);
            case ViewType.REFERRAL:
                return new ReferralViewHolder(parent, viewType, model.referrals);
            case ViewType.QUALIFICATION_STATUS:
                return new QualificationViewHolder(parent, viewType);
            case ViewType.EARNINGS:
                return new EarningsContainerViewHolder(parent, viewType, model.earnings);
            case ViewType.BONUS_HISTORY_TITLE:
                return TypedViewHolder.inflate(parent, R.layout.p_referral_bonus_history_title, viewType);
            case ViewType.BONUS_HISTORY_ITEM:
                return new BonusViewHolder(parent, viewType);
            default:
                // An unknown type throws, so a new ViewType needs a case here and, if it shows
                // data, one in onBindViewHolder.
                throw new RuntimeException("Not implemented for: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(final TypedViewHolder holder, int position) {
        final Object object;
        switch (holder.type) {
            case ViewType.LOADING:
                // Binding the spinner, which happens as it scrolls into view, requests the next
                // bonus page.
                model.bonuses.loadMoreBonuses();
                break;
            case ViewType.USER_ID:
                ((UidViewHolder) holder).setUser(model.referrals.getRootUser());
                break;
            case ViewType.REFERRER_ID:
                ((ReferrerViewHolder) holder).setReferrer(model.getReferrer());
                break;
            case ViewType.REFERRAL:
                ReferralViewHolder referralHolder = (ReferralViewHolder) holder;
                // A REFERRAL row holds either a ReferralInList node or the boxed collapsed marker,
                // and the marker shows the tree root instead.
                object = mValues.get(position);

                if (object instanceof ReferralInList) {
                    referralHolder.setUser((ReferralInList) object);
                } else {
                    referralHolder.setShowReferralTreeRoot(model.referrals.getRootUser());
                }
                break;
            case ViewType.QUALIFICATION_STATUS:
                QualificationViewHolder qualificationHolder = (QualificationViewHolder) holder;
                // getRootUser is not null-checked; QUALIFICATION_STATUS rows are only added when a
                // root user exists.
                qualificationHolder.setQualification(model.referrals.getRootUser().getQualification());
                break;
            case ViewType.BONUS_HISTORY_ITEM:
                object = mValues.get(position);

                BonusViewHolder bonusHolder = (BonusViewHolder) holder;
                if (object instanceof IReferralBonus) {
                    bonusHolder.setBonus((IReferralBonus) object);
                }
                break;
        }
    }

    @Override
    @ViewType
    public int getItemViewType(int position) {
        Object o = mValues.get(position);
        if (o instanceof Integer) {
            return (int)o;
        } else if (o instanceof ReferralInList) {
            return ViewType.REFERRAL;
        } else if (o instanceof IReferralBonus) {
            return ViewType.BONUS_HISTORY_ITEM;
        } else {
            // Rows must be Integer, ReferralInList or IReferralBonus; anything else fails here.
            throw new IllegalArgumentException("Not implemented for: " + o.toString());
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the row object, so a node or bonus keeps its id while rows shift around it.
        return idHolder.getItemId(mValues.get(position));
    }

    public int getItemPosition(Object object) {
        return mValues.indexOf(object);
    }

    public void showReferralTreeRoot(ReferralInList token) {

        // An already shown node is left alone, so no duplicate row appears.
        if (mValues.indexOf(token) >= 0) return;

        int idx = mValues.indexOf(ViewType.REFERRAL);
        List<ReferralInList> items = token.getReferrals();
        // LOGGED_AS holds index 0, so idx > 0 means the collapsed marker exists; it is swapped for
        // the node and the node's children follow it.
        if (idx > 0) {
            mValues.set(idx, token);
            notifyItemChanged(idx);
            if (items.size() > 0) {
                mValues.addAll(idx + 1, items);
                notifyItemRangeInserted(idx + 1, items.size());
            }
        } else {
            // Without a marker, the node goes after the leading LOADING, LOGGED_AS, USER_ID and
            // REFERRER_ID rows.
            int position = getPositionAfterTypes(
                    ViewType.LOADING,
                    ViewType.LOGGED_AS,
                    ViewType.USER_ID,
                    ViewType.REFERRER_ID
            );
            mValues.add(position, token);
            if (items.size() > 0) {
                mValues.addAll(position + 1, items);
                notifyItemRangeInserted(position, items.size() + 1);
            } else {
                notifyItemInserted(position);
            }
        }
    }

    public void expandReferral(final ReferralInList token) {
        final int idx = mValues.indexOf(token);
        if (idx >= 0) {
            List<ReferralInList> items = token.getReferrals();
            // Children go directly below the node, and the node row itself is not rebound.
            mValues.addAll(idx + 1, items);
            notifyItemRangeInserted(idx + 1, items.size());
        }
    }

    public void collapseReferral(final ReferralInList token) {
        int idx = mValues.indexOf(token);

        // Nothing happens when the node is absent or is the last row.
        if (!(idx >= 0 && mValues.size() > idx + 1))
            return;

        final int level = token.level;

        int toDelete = idx + 1;
        int i = toDelete;
        // Descendants follow their node in depth order, so the run of deeper rows is the expanded
        // subtree. Example: a level-1 node at 4, rows 5 and 6 at levels 2 and 3, row 7 at level 1:
        // i stops at 7 and 2 rows from 5 are removed.
        for (; i < mValues.size(); i++) {
            Object o = mValues.get(i);
            if (o instanceof ReferralInList && ((ReferralInList) o).level > level) {
                continue;
            } else {
                break;
            }
        }
        if (i > toDelete) {
            mValues.removeRange(toDelete, i);
            notifyItemRangeRemoved(toDelete, i - toDelete);
        }
        // A collapsed top-level node turns back into the REFERRAL marker, the state that
        // composeValues and showReferralTreeRoot start from.
        if (token.level == 0) {
            mValues.set(idx, ViewType.REFERRAL);
            notifyItemChanged(idx);
        }
    }

    public void refreshItem(final Object object) {
        final int idx = mValues.indexOf(object);
        if (idx >= 0) {
            // Rebinds one row after its object changed in place.
            notifyItemChanged(idx);
        }
    }

    @Override
    public boolean shouldDrawDecorator(int position) {
        if (position >= 0 && position < mValues.size()) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case ViewType.BONUS_HISTORY_ITEM:
                    // A bonus item draws a divider unless it is the last row, that is, unless no
                    // spinner follows it.
                    return (position < (mValues.size() - 1));
                case ViewType.USER_ID:
                case ViewType.REFERRAL:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    public void refresh() {
        // Only asks the model to reload; mValues is not touched here.
        model.refresh();
    }

    public void clearBonuses() {
        int idx = -1;
        int deleteCount = 0;
        for (int i = 0; i < mValues.size(); i++) {
            Object object = mValues.get(i);
            if (object instanceof IReferralBonus) {
                if (idx == -1) {
                    idx = i;
                }
                deleteCount++;
                mValues.remove(i);
                i--; // i-th element  was removed
            }
        }
        if (deleteCount > 0) {
            // One range from the first bonus is reported, matching the layout where bonuses form a
            // single block after the title; the title and any spinner stay.
            notifyItemRangeRemoved(idx, deleteCount);
        }
    }
}
