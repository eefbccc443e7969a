/*
 * Draws one row of the referral tree list, in one of three forms. The first is a header for the
 * whole tree. The second is the signed-in user's own row at level 0, with an expand-all control.
 * The third is a referred user at a deeper level, with depth marks, a masked email and a
 * direct-referral count. Clicks go to ReferralsTreeModel, which owns the expansion state.
 * Afterwards the holder redraws only its own icon and counter through updateFoldState, reading the
 * ReferralInList flags the model changed.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.R;
import io.prover.common.v1.prefs.referals.model.ReferralInList;
import io.prover.common.v1.prefs.referals.model.ReferralsTreeModel;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.view.TypedViewHolder;

import java.util.Locale;

public class ReferralViewHolder extends TypedViewHolder {
    private final TextView counterView;
    private final TextView emailView;
    private final TextView marks;
    private final ImageView collapseIcon;
    /**
     * Null while the row shows the tree header, in which case updateFoldState leaves the icon and
     * counter as the header set them.
     */
    private ReferralInList user;
    private final ReferralsTreeModel model;

    public ReferralViewHolder(ViewGroup parent, int viewId, ReferralsTreeModel model) {
        super(parent, R.layout.p_referral, viewId);
        this.model = model;

        marks = itemView.findViewById(R.id.marks);
        emailView = itemView.findViewById(R.id.emailView);
        counterView = itemView.findViewById(R.id.counterView);
        collapseIcon = itemView.findViewById(R.id.collapseIcon);

        collapseIcon.setOnClickListener(new ThrottleClick(this::onCollapseIconClick));

        itemView.setOnClickListener(new ThrottleClick(view -> {
            model.onReferralUserClick(user);
            updateFoldState();
        }));
    }

    private void onCollapseIconClick(View view) {
        // A row at level 0 or below is the signed-in user's row, and its icon toggles every branch
        // at once. Deeper rows, and the header where user is null, toggle only that entry through
        // the model.
        if (user != null && user.level <= 0) {
            model.onExpandAllClick();
        } else {
            model.onReferralUserClick(user);
        }

        updateFoldState();
    }

    /**
     * The header clears user, hides the marks and shows the total referral count. The chevron
     * appears only when the user has direct referrals.
     */
    public void setShowReferralTreeRoot(IReferralUser user) {
        this.user = null;
        Resources resources = itemView.getResources();
        //noinspection deprecation
        Locale currentLocale = resources.getConfiguration().locale;
        marks.setVisibility(View.GONE);
        emailView.setText(R.string.referral_tree);

        counterView.setText(String.format(currentLocale, "%d", user.getTotalReferralsCount()));
        counterView.setTextColor(resources.getColor(R.color.almostBlack));
        counterView.setVisibility(View.VISIBLE);

        collapseIcon.setImageResource(R.drawable.ic_chevron_right);

        if (user.getDirectReferralsCount() > 0) {
            collapseIcon.setVisibility(View.VISIBLE);
        } else {
            collapseIcon.setVisibility(View.GONE);
        }
    }

    public void setUser(ReferralInList user) {
        this.user = user;

        Resources resources = itemView.getResources();
        //noinspection deprecation
        Locale currentLocale = resources.getConfiguration().locale;

        // On the own row the counter doubles as an expand-all or collapse-all text button. It gets
        // the same handler as the icon, and updateFoldState fills in its text.
        if (user.level == 0) {
            String login = AuthManager.getInstance(itemView.getContext()).getStoredLogin();
            emailView.setText(login);
            marks.setVisibility(View.GONE);
            counterView.setTextColor(resources.getColor(R.color.almostBlack));
            updateFoldState();
            counterView.setOnClickListener(new ThrottleClick(this::onCollapseIconClick));

        } else {
            // Holders are recycled, so the listener is cleared here; otherwise a row that was once
            // level 0 would keep the expand-all action on its counter.
            counterView.setOnClickListener(null);
            // Appends one mark and a space per level, then removes the trailing space. For
            // example, level 2 gives mark, space, mark: three characters.
            StringBuilder builder = new StringBuilder(user.level * 2);
            for (int i = 0; i < user.level; i++) {
                builder.append("\u25CF");
                builder.append(" ");
            }
            builder.replace(builder.length() - 1, builder.length(), "");

            marks.setText(builder);
            marks.setVisibility(View.VISIBLE);
            emailView.setText(user.user.getEmailMasked());
            counterView.setTextColor(0xFFD8D8D8);
            counterView.setText(String.format(currentLocale, "%d", user.user.getDirectReferralsCount()));
            updateFoldState();

        }

        // Runs after both branches, so any user with no direct referrals, including the own row,
        // shows neither icon nor counter.
        if (user.user.getDirectReferralsCount() == 0) {
            collapseIcon.setVisibility(View.GONE);
            counterView.setVisibility(View.GONE);
        } else {
            collapseIcon.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deeper rows take a drop-down or drop-right arrow from their own expanded flag. The own row
     * switches between collapse-all and expand-all text and icons according to
     * areAllChildrenExpanded.
     */
    private void updateFoldState() {
        if (user != null) {
            if (user.level > 0) {
                collapseIcon.setImageResource(user.expanded ? R.drawable.ic_arrow_drop_down : R.drawable.ic_arrow_drop_right);
            } else {
                if (user.areAllChildrenExpanded()) {
                    counterView.setText(R.string.collapse_all);
                    collapseIcon.setImageResource(R.drawable.ic_unfold_less);
                } else {
                    counterView.setText(R.string.expand_all);
                    collapseIcon.setImageResource(R.drawable.ic_unfold_more);
                }
            }
        }
    }
}
