/*
 * Shows the wallet balance in a chosen currency, with a row of radio buttons for picking it and
 * taps on the balance text cycling through them. The constructor inflates an extra layout into the
 * given frame, builds one button per currency and observes the shared transport's balance live
 * data; each non-null balance is stored and drawn in the checked currency. refresh registers this
 * holder as a network listener and forces a reload, and the next balance unregisters it. Between
 * resume and pause, billing consume events also force a reload.
 */
package io.prover.common.v1.prefs;

import android.content.Context;
import android.text.TextPaint;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.ConsumeResponseListener;

import io.prover.common.R;
import io.prover.common.prefs.BalanceHolder;
import io.prover.common.v1.billing.BillingController;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.utils.CurrencyUtil;

public class BalanceHolderV1 extends BalanceHolder {
    private final TextView balanceView2;
    private final RadioGroup currenciesRadioGroup;

    /**
     * Last non-null balance received; null until the first update arrives, and updateBalance does
     * nothing while it is null.
     */
    private IBalance balance;

    public BalanceHolderV1(FrameLayout rootView, ImageView reloadButton, LifecycleOwner lifecycleHolder) {
        // The layout is inflated inside the super call's argument, since nothing can run before
        // super; the static inflate adds it to rootView, so the later lookups on rootView find its
        // views.
        super((TextView) inflate(rootView).findViewById(R.id.balanceView), reloadButton);
        balanceView2 = rootView.findViewById(io.prover.common.v1.R.id.balanceView2);
        currenciesRadioGroup = rootView.findViewById(io.prover.common.v1.R.id.currencies);

        Currency selCurrency = CurrencyUtil.getCurrency(balanceView2.getContext());

        Context wrapContext = new ContextThemeWrapper(currenciesRadioGroup.getContext(), io.prover.common.v1.R.style.Wallet_PrefsTitleCurrency);

        CompoundButton.OnCheckedChangeListener listener = this::onCurrencyCheckChanged;
        // Starting at 1 skips the first enum constant here; the layout's own currencyPf button is
        // tagged with Currency.Proof further down.
        for (int i = 1; i < Currency.values().length; i++) {
            final Currency c = Currency.values()[i];
            RadioButton rb = new RadioButton(wrapContext);
            rb.setText(c.getSystemCurrency().getSymbol());
            rb.setId(View.generateViewId());
            rb.setTag(c);

            // The saved currency is checked before the listener is attached, so the initial
            // selection neither saves the currency again nor calls updateBalance.
            if(c == selCurrency)
                rb.setChecked(true);

            currenciesRadioGroup.addView(rb);
            rb.setOnCheckedChangeListener(listener);
        }
        RadioButton pfRadioButton = currenciesRadioGroup.findViewById(io.prover.common.v1.R.id.currencyPf);
        pfRadioButton.setTag(Currency.Proof);
        pfRadioButton.setOnCheckedChangeListener(listener);
        balanceView.setOnClickListener(this::showNextCurrency);
        balanceView2.setOnClickListener(this::showNextCurrency);

        ProverTransport.getInstance(balanceView.getContext()).balance.observe(lifecycleHolder, this::onBalanceUpdated);
    }

    private static ViewGroup inflate(FrameLayout view) {
        ViewGroup vg = (ViewGroup)LayoutInflater.from(view.getContext()).inflate(io.prover.common.v1.R.layout.v_multi_balance, view, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        view.addView(vg, params);

        return vg;
    }

    /**
     * Checks the button after the current one in child order, wrapping to index 0 past the last;
     * with three children and index 2 checked, index 0 comes next. With nothing checked it falls
     * back to currencyPf, and checking fires onCurrencyCheckChanged.
     */
    private void showNextCurrency(View view) {
        int checkedRadioButtonId = currenciesRadioGroup.getCheckedRadioButtonId();
        if(checkedRadioButtonId != View.NO_ID) {
            View rb = currenciesRadioGroup.findViewById(checkedRadioButtonId);

            int nextPos = currenciesRadioGroup.indexOfChild(rb) + 1;
            if(nextPos >= currenciesRadioGroup.getChildCount())
                nextPos = 0;

            View nextChild = currenciesRadioGroup.getChildAt(nextPos);

            currenciesRadioGroup.check(nextChild.getId());
        } else{
            currenciesRadioGroup.check(io.prover.common.v1.R.id.currencyPf);
        }
    }

    /**
     * Acts only on the newly checked button, ignoring the unchecked one's event. A Currency tag
     * redraws the balance and saves the choice; any other tag shows the amount for a null currency
     * without saving.
     */
    private void onCurrencyCheckChanged(CompoundButton compoundButton, boolean b) {
        if(b) {
            Object t = compoundButton.getTag();
            if(t instanceof Currency){
                Currency cc = (Currency)t;
                updateBalance(cc);
                CurrencyUtil.saveCurrency(balanceView.getContext(), cc);
            } else {
                updateBalance(null);
            }
        }
    }

    @Override
    public void refresh() {
        // Registering before the forced update lets this holder hear network events until
        // onBalanceUpdated removes it.
        ProverTransport.getInstance(balanceView.getContext()).addNetworkListener(this);
        ProverTransport.getInstance(balanceView.getContext()).balance.update(true);
    }

    public void onBalanceUpdated(IBalance balance) {
        if(balance == null)
            return;

        ProverTransport.getInstance(balanceView.getContext()).removeNetworkListener(this);

        this.balance = balance;
        this.shouldAnimate = false;

        stopRefreshBalanceAnimation();

        // balanceView2 gets the widest of all the amount strings as measured with its own paint;
        // e.g. if the null-currency text measures 40 px and one currency's 55 px, the 55 px text
        // is kept.
        TextPaint b2P = balanceView2.getPaint();

        String middleValue = balance.getAmountString(null);
        float currW = b2P.measureText(middleValue);
        for (Currency c: Currency.values()) {
            String v = balance.getAmountString(c);
            float cW = b2P.measureText(v);
            if(cW > currW) {
                middleValue = v;
                currW = cW;
            }
        }
        balanceView2.setText(middleValue);

        // Redraws balanceView in the checked currency; if no button is checked, balanceView keeps
        // its old text.
        int checkedRadioButtonId = currenciesRadioGroup.getCheckedRadioButtonId();
        if(checkedRadioButtonId != View.NO_ID) {
            View rb = currenciesRadioGroup.findViewById(checkedRadioButtonId);

            if(null != rb) {
                Object t = rb.getTag();
                if(t instanceof Currency) {
                    Currency cc = (Currency)t;
                    updateBalance(cc);
                } else {
                    updateBalance(null);
                }
            }
        }
    }

    private void updateBalance(Currency currency) {
        if(null != this.balance)
            balanceView.setText(this.balance.getAmountString(currency));
    }

    /**
     * Any completed consume reloads the balance regardless of its billing result; it is registered
     * only between onActivityResume and onActivityPause.
     */
    private final ConsumeResponseListener consumeResponseListener = (billingResult, s) -> ProverTransport.getInstance(balanceView.getContext()).balance.update(true);

    @Override
    public void onActivityPause() {
        BillingController.INSTANCE.removeConsumeListener(consumeResponseListener);
    }

    @Override
    public void onActivityResume() {
        BillingController.INSTANCE.addConsumeListener(consumeResponseListener);
    }
}
