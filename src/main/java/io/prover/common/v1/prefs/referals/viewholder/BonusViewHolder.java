/*
 * Renders one bonus history entry: the bonus date, the code of the user whose action earned it,
 * and the amount with a leading plus and a currency string. The views are looked up once in the
 * constructor, and each setBonus call refills all three, so a recycled holder can be bound again.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.TextView;

import io.prover.common.v1.R;
import io.prover.common.v1.transport.model.IReferralBonus;
import io.prover.common.view.TypedViewHolder;

import java.util.Locale;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class BonusViewHolder extends TypedViewHolder {
    private final TextView dateLabel;
    private final TextView referralId;
    private final TextView bonusAmount;

    public BonusViewHolder(ViewGroup parent, int viewId) {
        super(parent, R.layout.p_referral_bonus_history_item, viewId);

        dateLabel = itemView.findViewById(R.id.dateLabel);
        referralId = itemView.findViewById(R.id.referralId);
        bonusAmount = itemView.findViewById(R.id.bonusAmount);

    }

    public void setBonus(IReferralBonus bonus) {
        // The instant is placed in the device's default time zone before formatting, so an event
        // near midnight can show a different day on devices set to different zones.
        ZonedDateTime zonedDateTime = bonus.getTimestampInstant().atZone(ZoneId.systemDefault());
        dateLabel.setText(zonedDateTime.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)));
        referralId.setText(bonus.getCauserCode());

        Resources resources = itemView.getResources();
        //noinspection deprecation
        Locale currentLocale = resources.getConfiguration().locale;
        // The amount uses the locale from the resources configuration, so decimal separators
        // follow the app's configured language rather than a fixed locale.
        String calculatedAmountText = bonus.getAmount().toDecimalString(currentLocale);
        String currencySign = resources.getString(R.string.pf);

        bonusAmount.setText(String.format("+%s %s", calculatedAmountText, currencySign));
    }
}
