/*
 * Displays a user's referral qualification. It has a status badge for qualified or not, and two
 * counter and progress-bar pairs. One pair shows days remaining in the purchase window, the other
 * shows direct referrals who made purchases against the required minimum. Each pair's label gets a
 * check icon when that criterion is met. Counters are formatted with Locale.US, so the digits stay
 * ASCII in every device language.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import io.prover.common.v1.R;
import io.prover.common.v1.transport.model.IReferalUserQualification;
import io.prover.common.view.TypedViewHolder;

import java.util.Locale;

public class QualificationViewHolder extends TypedViewHolder {
    private final TextView qualificationStatusBadge;
    private final TextView purchase30daysCounter;
    private final ProgressBar purchase30DaysProgress;
    private final TextView referralsQualificationCounter;
    private final ProgressBar referralsQualificationProgress;
    private final TextView purchase30daysLabel;
    private final TextView referralsQualificationLabel;

    public QualificationViewHolder(ViewGroup parent, int viewId) {
        super(parent, R.layout.p_referral_qualification, viewId);
        qualificationStatusBadge = itemView.findViewById(R.id.qualificationStatusBadge);

        purchase30daysCounter = itemView.findViewById(R.id.purchase30daysCounter);
        purchase30DaysProgress = itemView.findViewById(R.id.purchase30DaysProgress);

        referralsQualificationCounter = itemView.findViewById(R.id.referralsQualificationCounter);
        referralsQualificationProgress = itemView.findViewById(R.id.referralsQualificationProgress);

        purchase30daysLabel = itemView.findViewById(R.id.purchase30daysLabel);
        referralsQualificationLabel = itemView.findViewById(R.id.referralsQualificationLabel);
    }

    public void setQualification(IReferalUserQualification qualification) {
        Resources resources = itemView.getResources();

        // Both branches set text, background and text color together, so a recycled holder never
        // keeps a mix of the active and inactive styles.
        if (qualification.isQualified()) {
            qualificationStatusBadge.setText(R.string.active);
            qualificationStatusBadge.setBackgroundResource(R.drawable.bg_gradient_horizontal);
            qualificationStatusBadge.setTextColor(Color.WHITE);
        } else {
            qualificationStatusBadge.setText(R.string.inactive);
            qualificationStatusBadge.setBackgroundResource(R.drawable.bg_no_qualification);
            qualificationStatusBadge.setTextColor(resources.getColor(R.color.almostBlack));
        }

        if (qualification.hasPurchasedAnything()) {
            // Counts days remaining, not days elapsed. With a 30-day maximum and the last purchase
            // 12 days ago, the counter reads 18/30. After 40 days the difference is negative, and
            // Math.max pins it to 0/30.
            int currentProgressDays = Math.max(0, qualification.maxDaysSinceQualificationPurchase() - qualification.daysSinceLastQualificationPurchase());
            String counterText = String.format(Locale.US, "%d/%d", currentProgressDays, qualification.maxDaysSinceQualificationPurchase());
            purchase30daysCounter.setText(counterText);

            purchase30DaysProgress.setProgress(currentProgressDays);

            if (qualification.isQualifiedByDate()) {
                // VectorDrawableCompat loads the vector check icon on older platform versions too.
                // Bounds are set explicitly because setCompoundDrawablesRelative, unlike the
                // WithIntrinsicBounds variant, draws the drawable at whatever bounds it already
                // has.
                Drawable checkDrawable = VectorDrawableCompat.create(itemView.getResources(), R.drawable.ic_check_qualif, null);
                checkDrawable.setBounds(0, 0, checkDrawable.getIntrinsicWidth(), checkDrawable.getIntrinsicHeight());
                purchase30daysLabel.setCompoundDrawablesRelative(checkDrawable, null, null, null);
            } else {
                // Clearing all four compound drawables removes a check left from an earlier
                // binding when the date criterion is no longer met.
                purchase30daysLabel.setCompoundDrawablesRelative(null, null, null, null);
            }

        } else {
            // With no purchase ever, the counter shows a text string instead of a ratio, and the
            // bar is emptied.
            purchase30daysCounter.setText(R.string.never);
            purchase30DaysProgress.setProgress(0);
        }

        purchase30DaysProgress.setMax(qualification.maxDaysSinceQualificationPurchase());

        // Example: 1 of 3 required referrals shows 1/3 and fills a third of the bar, whose maximum
        // is the required minimum.
        String referrerQualCounterText = String.format(Locale.US, "%d/%d", qualification.directReferalsWithPurchases(), qualification.minDirectReferalsWithPurchases());
        referralsQualificationCounter.setText(referrerQualCounterText);
        referralsQualificationProgress.setProgress(qualification.directReferalsWithPurchases());
        referralsQualificationProgress.setMax(qualification.minDirectReferalsWithPurchases());

        // The check here depends only on isQualifiedByReferals, not on whether the counter has
        // reached the minimum; the same pattern is used for the purchase label above.
        if (qualification.isQualifiedByReferals()) {
            Drawable checkDrawable = VectorDrawableCompat.create(itemView.getResources(), R.drawable.ic_check_qualif, null);
            checkDrawable.setBounds(0, 0, checkDrawable.getIntrinsicWidth(), checkDrawable.getIntrinsicHeight());
            referralsQualificationLabel.setCompoundDrawablesRelative(checkDrawable, null, null, null);
        } else {
            referralsQualificationLabel.setCompoundDrawablesRelative(null, null, null, null);
        }

    }
}
