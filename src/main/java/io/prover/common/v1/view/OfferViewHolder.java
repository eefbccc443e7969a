/*
 * Drives a clickable price label from offer, balance, currency-rate and selected-currency state
 * held by an accounting object. Every change source funnels into updateView, which reads the
 * current accounting offers state, maps it to an OfferViewState and then sets the label's text and
 * background for that state. Clicks pass through the same mapping and, depending on the result,
 * request missing offers, cycle the display currency or run the wallet callback. All listeners are
 * wired in the constructor, so the holder renders and reacts as soon as it is built and stays tied
 * to the given lifecycle owner.
 */
package io.prover.common.v1.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.prover.common.transport.OrderType;
import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.R;
import io.prover.common.v1.model.AccountingV1;
import io.prover.common.v1.model.OfferSet;
import io.prover.common.v1.transport.api2.TransportV1;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.ICurrencyRates;
import io.prover.common.v1.utils.CurrencyUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class OfferViewHolder {

    private final TextView view;
    private final AccountingV1 accounting;
    /**
     * Optional callback; while it is null a click in the not-enough-money state does nothing.
     */
    private Runnable showWalletRunnable;

    public OfferViewHolder(TextView view, AccountingV1 accounting, LifecycleOwner lifecycleOwner) {
        this.view = view;
        this.accounting = accounting;

        view.setOnClickListener(new ThrottleClick(this::onClick));

        // Unlike the observe calls below, these two listeners take no lifecycle owner, so they are
        // removed here when the screen is destroyed.
        TransportV1.OffersUpdatedListener offersUpdated = this::onOffersUpdated;
        // The listeners are kept in locals so the exact same instances can be passed to remove
        // later; a second method reference would be a different object and would not match.
        TransportV1.GetOfferErrorListener getOfferError = this::onGetOfferError;
        accounting.offerStorage.onOffersUpdated.add(offersUpdated);
        accounting.offerStorage.onGetOfferError.add(getOfferError);
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                accounting.offerStorage.onOffersUpdated.remove(offersUpdated);
                accounting.offerStorage.onGetOfferError.remove(getOfferError);
            }
        });
        // Each callback ignores the value it receives and just re-renders, because updateView
        // rereads offers, balance, rates and currency from accounting itself.
        accounting.balance.observe(lifecycleOwner, this::onBalanceUpdated);
        accounting.currencyRates.observe(lifecycleOwner, rates -> updateView());
        CurrencyUtil.selectedCurrency.observe(lifecycleOwner, currency -> updateView());

        // Renders once right away so the label is correct before any callback fires.
        updateView();
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setShowWalletRunnable(Runnable showWalletRunnable) {
        this.showWalletRunnable = showWalletRunnable;
    }

    private void onClick(View v) {
        // The state is derived again at click time rather than read from offerState, so the action
        // matches the current accounting data; REQUESTING has no case and, like IN_USE, does
        // nothing.
        switch (offerStateToViewState(accounting.getOffersState())) {
            case OfferViewState.NO_DATA:
                accounting.requestMissingOffers();
                break;

            case OfferViewState.OK:
                // In the OK state a tap switches to the next display currency through
                // CurrencyUtil, and offers are requested again as well.
                CurrencyUtil.nextCurrency(v.getContext());
                accounting.requestMissingOffers();
                break;

            case OfferViewState.ERROR_GETTING_DATA:
            case OfferViewState.OUTDATED:
                accounting.requestMissingOffers();
                break;

            case OfferViewState.NOT_ENOUGH_MONEY:
                if (showWalletRunnable != null)
                    showWalletRunnable.run();
                break;

            case OfferViewState.IN_USE:
                break;
        }
    }

    private void onOffersUpdated(final OfferSet offerSet) {
        updateView();
    }

    private void onGetOfferError(final OrderType brokenOrder, final OfferSet offerSet) {
        updateView();
    }

    /**
     * Maps the accounting offers state to the state shown by this view.
     */
    @OfferViewState
    private int offerStateToViewState(int accountingState) {
        // Raw states 0, 3 and 4 all collapse to NO_DATA; any value outside 0 to 6 throws, so a new
        // accounting state must be mapped here before it is reported.
        switch (accountingState) {
            case 0:
            case 3:
            case 4:
                return OfferViewState.NO_DATA;

            case 5:
                return OfferViewState.REQUESTING;

            case 6:
                return OfferViewState.ERROR_GETTING_DATA;

            case 2:
                return OfferViewState.IN_USE;

            case 1: {
                // Only state 1 reads offers and balance, and it uses accounting.offers without a
                // null check.
                final OfferSet offers = accounting.offers;

                final IBalance balance = accounting.getBalance();
                // With no balance yet, affordability is not checked and OK is returned.
                if (balance != null) {
                    // Example: a total cost of 120 against 100 coins makes compareTo positive,
                    // giving NOT_ENOUGH_MONEY; a cost of exactly 100 still gives OK.
                    if (offers.totalCost().compareTo(balance.getCoins()) > 0) {
                        return OfferViewState.NOT_ENOUGH_MONEY;
                    }
                }

                return OfferViewState.OK;
            }

            default: throw new RuntimeException("Unknown state: " + accountingState);
        }
    }

    private void onBalanceUpdated(IBalance balance) {
        updateView();
    }

    private void updateView() {
        setViewState(offerStateToViewState(accounting.getOffersState()));
    }

    /**
     * Last state passed to setViewState.
     */
    @OfferViewState
    private int offerState;

    /**
     * Records the state, then sets text and background for it; the error, outdated and
     * not-enough-money states use the error background, the rest the normal one.
     */
    private void setViewState(@OfferViewState int state) {
        this.offerState = state;

        switch (state) {
            case OfferViewState.OK: {
                final OfferSet offers = accounting.offers;
                final Coins coins = offers.totalCostCoins();

                final ICurrencyRates currencyRates = accounting.getCurrencyRates();
                final Currency currency = CurrencyUtil.getCurrency(view.getContext());

                final String priceString;
                // Without rates, the raw total cost is shown with zero decimal places and a PF
                // suffix; with rates, the coin total is converted into the currency currently
                // chosen in CurrencyUtil.
                if (currencyRates == null) {
                    priceString = offers.totalCost().toDecimalString(0) + " PF";
                } else {
                    priceString = currencyRates.formatCoinsToCurrencyString(coins, currency);
                }

                // R.string.price receives the formatted price as its one format argument.
                view.setText(view.getResources().getString(R.string.price, priceString));
                view.setBackgroundResource(R.drawable.offer_background);
                break;
            }

            case OfferViewState.NO_DATA:
            // These share the requesting-price text with REQUESTING.
            case OfferViewState.IN_USE: {
                view.setText(R.string.requesting_price);
                view.setBackgroundResource(R.drawable.offer_background);
                break;
            }

            case OfferViewState.ERROR_GETTING_DATA: {
                view.setText(R.string.cantGetPrice);
                view.setBackgroundResource(R.drawable.offer_background_error);
                break;
            }

            case OfferViewState.OUTDATED: {
                view.setText(R.string.offers_outdated);
                view.setBackgroundResource(R.drawable.offer_background_error);
                break;
            }

            case OfferViewState.NOT_ENOUGH_MONEY: {
                view.setText(R.string.notEnoughMoney);
                view.setBackgroundResource(R.drawable.offer_background_error);
                break;
            }

            case OfferViewState.REQUESTING: {
                view.setText(R.string.requesting_price);
                view.setBackgroundResource(R.drawable.offer_background);
                break;
            }
        }
    }

    /**
     * Source-retained, so only build-time checks hold ints to this set; at runtime any int can
     * still be passed.
     */
    @IntDef({OfferViewState.NO_DATA, OfferViewState.OK, OfferViewState.ERROR_GETTING_DATA,
            OfferViewState.OUTDATED, OfferViewState.NOT_ENOUGH_MONEY, OfferViewState.REQUESTING,
            OfferViewState.IN_USE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OfferViewState {
        int NO_DATA = 0;
        int OK = 1;
        int ERROR_GETTING_DATA = 2;
        int OUTDATED = 3;
        int NOT_ENOUGH_MONEY = 4;
        int REQUESTING = 5;
        int IN_USE = 6;
    }
}
