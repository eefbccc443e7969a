/*
 * Shows one earnings figure and a title naming its interval. The amount is formatted with the
 * locale from the resources configuration and followed by a currency string. A switch on the
 * interval picks the title.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.TextView;

import io.prover.common.v1.R;
import io.prover.common.v1.prefs.referals.model.Earnings;
import io.prover.common.view.TypedViewHolder;

import java.util.Locale;

public class EarningsViewHolder extends TypedViewHolder {
    private final TextView earningsTitle;
    private final TextView earningsAmount;

    public EarningsViewHolder(ViewGroup parent, int viewId) {
        super(parent, R.layout.p_referral_earnings, viewId);
        earningsTitle = itemView.findViewById(R.id.earningsLabel);
        earningsAmount = itemView.findViewById(R.id.earningsAmount);
    }

    public void setEarnings(Earnings earnings) {
        // A null Earnings returns before any view is touched, so a recycled holder keeps the text
        // from its previous binding.
        if (earnings == null) {
            return;
        }

        Resources resources = itemView.getResources();
        //noinspection deprecation
        Locale currentLocale = resources.getConfiguration().locale;
        String calculatedAmountText = earnings.amount.toDecimalString(currentLocale);
        String currencySign = resources.getString(R.string.pf);

        // Unlike the bonus row, no plus sign is added, so a total reads as "amount currency".
        earningsAmount.setText(String.format("%s %s", calculatedAmountText, currencySign));

        // Only DAY, MONTH and ALL set a title. Any other interval value keeps whatever title the
        // view already showed, while the amount above is still updated.
        switch (earnings.interval) {
            case Earnings.Interval.DAY:
                earningsTitle.setText(R.string.earnings_day);
                break;
            case Earnings.Interval.MONTH:
                earningsTitle.setText(R.string.earnings_month);
                break;
            case Earnings.Interval.ALL:
                earningsTitle.setText(R.string.earnings_all_time);
                break;
            default:
                break;
        }

    }
}
