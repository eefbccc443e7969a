/*
 * Drives the wallet screen of MainActivity through AppHost for the account set up by
 * StandIn.register, and setup waits for its balance of 100.00 PF. Tests cover switching the
 * balance's currency and reloading it, a store product with its failing purchase flow, and a
 * purchase token the server refuses once. The send form is tested for its fee, its checks on
 * amount and address, and the question asked before sending an empty message. spend() moves money
 * through the transport directly, while openSendForm() and fill() act on the form as a user would.
 */
package io.prover.common.v1.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.material.textfield.TextInputLayout;

import io.prover.AppHost;
import io.prover.Robo;
import io.prover.StandIn;
import io.prover.clapperboard.MainActivity;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.R;
import io.prover.common.v1.billing.BillingController;
import io.prover.common.v1.billing.ProductInfo;
import io.prover.common.v1.billing.PurchaseManager;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.exception.PurchaseTokenInvalidException;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final AppHost host = new AppHost();
    private ProverTransport transport;

    @Before
    public void setUp() throws Exception {
        StandIn.get();
        transport = ProverTransport.getInstance(context);
        StandIn.register(transport);
        host.start(new Intent(context, MainActivity.class));
        host.click(R.id.walletButton);
        // The tests' expected balances and amounts start from this 100.00 PF.
        host.until(() -> host.shows("[balanceView] 100.00 PF"));
    }

    private void spend(long micros) {
        AtomicReference<IWithdrawTokensReply> spent = new AtomicReference<>();
        // Sends through the transport rather than the form and waits for the reply, so the balance
        // has changed on the server before the screen reloads it.
        transport.doMoneyTransfer(StandIn.address(3), "elsewhere", BigInteger.valueOf(micros), (r, reply) -> spent.set(reply));
        Robo.idleUntil(() -> spent.get() != null);
    }

    /** Opens the send form, and waits for its fee info to come. */
    private void openSendForm() {
        host.until(() -> host.shows("[sendPfButton]"));
        host.click(R.id.sendPfButton);
        // Waiting for no open requests as well lets the fee request finish before the form is
        // filled.
        host.until(() -> host.shows("[sendButton]") && transport.getRequestCount() == 0);
    }

    /** Types into a field of the form and leaves it, as a user does. */
    private void fill(int layoutId, String text) {
        EditText field = ((TextInputLayout) host.view(layoutId)).getEditText();
        field.setText(text);
        // setText alone does not change focus, so the focus listener is called as if the field
        // were left. A field without a listener only keeps its text.
        if (field.getOnFocusChangeListener() != null) field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    @Test
    public void theBalanceSwitchesCurrencyOnATapAndReloads() {
        // A tap switches the display from PF to dollars: 100.00 PF shows as $5.00.
        host.click(R.id.balanceView);
        host.until(() -> host.shows("[balanceView] $5.00"));

        // After spending 10,000,000 micros, a reload must show $4.47, and the reload icon must be
        // back at rotation 0.
        spend(10_000_000);
        host.click(R.id.reloadBalance);
        host.until(() -> host.shows("[balanceView] $4.47"));
        assertEquals(0f, host.view(R.id.reloadBalance).getRotation(), 0f);
    }

    @Test
    public void aStoreProductIsListedWithTheServerAmountAndItsPurchaseFlowReportsTheStore() throws Exception {
        // The ProductDetails constructor is not public, so it is made accessible and called with
        // the product's JSON.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        List<ProductDetails> products = new ArrayList<>();
        products.add(details.newInstance("{\"productId\":\"prover_usd_5\",\"type\":\"inapp\",\"title\":\"Proofs\","
                + "\"name\":\"Proofs\",\"description\":\"\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":4990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$4.99\"}}"));
        BillingController.INSTANCE.getSkuDetailsLiveData().set(ProductInfo.ofList(products));
        // The listed amount is 125 PF, next to the store price $4.99 and the old price $6.65.
        host.until(() -> host.shows("[buyAmount] 125 PF"));
        assertTrue(host.screen(), host.shows("[buyNewPrice] $4.99"));
        assertTrue(host.screen(), host.shows("[buyOldPrice] $6.65"));

        ((View) host.view(R.id.iconView).getParent()).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The store could not start the purchase.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aDeliveredPurchaseGoesToTheServerWhichRefusesItOnce() {
        List<Exception> errors = new ArrayList<>();
        transport.addNetworkListener(new INetworkRequestListener.Builder<Object>().error((r, e) -> errors.add(e)).build());
        List<Purchase> purchases = new ArrayList<>();
        try {
            // The Purchase constructor throws the checked JSONException, which is rethrown as an
            // AssertionError.
            purchases.add(new Purchase("{\"productId\":\"prover_usd_1\",\"purchaseToken\":\"unpaid-token\",\"purchaseState\":1}", "signature"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }

        PurchaseManager.getInstance().onPurchasedItemsAvailable(purchases);
        host.until(() -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof PurchaseTokenInvalidException);

        // After five more seconds there must still be one error, so the refused token is not sent
        // again.
        long end = System.currentTimeMillis() + 5000;
        host.until(() -> System.currentTimeMillis() > end);
        assertEquals(1, errors.size());
    }

    @Test
    public void sendingShowsTheSentAmountAndReloadsTheBalance() {
        openSendForm();
        fill(R.id.amountInputLayout, "10");
        fill(R.id.addressInputLayout, StandIn.address(4));
        fill(R.id.messageInputLayout, "rent");
        host.until(() -> host.view(R.id.sendButton).isEnabled());
        // Sending 10 PF costs a 0.5 PF fee, so the result reads 10.5 PF sent, and the balance
        // falls from 100.00 to 89.50 PF.
        assertTrue(host.screen(), host.shows("Fee: 0.5 PF"));

        host.click(R.id.sendButton);
        host.until(() -> host.shows("Sent 10.5 PF, fee included"));
        host.until(() -> host.shows("[balanceView] 89.50 PF"));
    }

    @Test
    public void theFormRefusesAnInvalidAddressAndTooSmallAnAmount() {
        openSendForm();
        fill(R.id.amountInputLayout, "1");
        // An amount of 1 is below the 5 PF minimum.
        host.until(() -> host.shows("The smallest amount to send is 5 PF"));

        fill(R.id.amountInputLayout, "10");
        // Both addresses are refused, and the send button stays disabled while the address is
        // invalid.
        fill(R.id.addressInputLayout, "0123456789-0123456789-0123456789-0123456789");
        host.until(() -> host.shows("This address is not valid"));
        fill(R.id.addressInputLayout, "TCSRH6HUUJ3XPBWD2FKYUABZQPNFLMOCTRMJJ7HL");
        host.until(() -> host.shows("This address is not valid"));
        assertFalse(host.view(R.id.sendButton).isEnabled());
    }

    @Test
    public void anEmptyMessageAsksBeforeSending() {
        openSendForm();
        fill(R.id.amountInputLayout, "10");
        fill(R.id.addressInputLayout, StandIn.address(5));
        host.until(() -> host.view(R.id.sendButton).isEnabled());

        host.click(R.id.sendButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no message a dialog asks first, and its positive button sends anyway.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> host.shows("Sent 10.5 PF, fee included"));
    }
}
