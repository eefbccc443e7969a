/*
 * Runs the screen where a typed message becomes a QR code through TransportV1 and AccountingV1.
 * onCreate wires the views, registers the activity for order completion and failure, then hands
 * resumeTask the same activity preferences that persistTask gets in onStop. The lifecycle methods
 * switch transport and accounting work on and off. onFabClick either hides a shown code or checks
 * the message and the price before ordering, and disables the FAB until the order ends. Both end
 * events go through onOrderEnded, which clears the "otask" entry, re-enables the FAB and asks for
 * a fresh offer.
 */
package io.prover.clapperboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import io.prover.clapperboard.view.QrCodeViewHolder;
import io.prover.clapperboard.viewholder.FabHolder;
import io.prover.common.transport.IOrderData;
import io.prover.common.transport.IQrCodeOrderResult;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.TransportModel;
import io.prover.common.prefs.IPreferencesPage;
import io.prover.common.prefs.WalletActivity;
import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.model.AccountingV1;
import io.prover.common.v1.model.OfferSet;
import io.prover.common.v1.prefs.WalletActivityV1;
import io.prover.common.v1.prefs.buysend.BuyProofPage;
import io.prover.common.v1.prefs.referals.ReferralsPage;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.TransportV1;
import io.prover.common.v1.view.OfferViewHolder;

import java.util.EnumSet;

/**
 * The main screen: a message, its price, and the FAB that orders a QR code for it and shows the
 * code once the order is done; the FAB then turns into a cross that hides the code. An order
 * still pending when the screen stops goes on when it is made again.
 */
public class MainActivity extends AppCompatActivity implements TransportModel.OnQrCodeOrderCompleteListener,
        TransportModel.OnOrderRequestFailedListener {

    private TransportV1 transport;
    private AccountingV1 accounting;
    private QrCodeViewHolder qrCodeViewHolder;
    private FabHolder fabHolder;
    private FloatingActionButton fab;
    private EditText message;
    private SharedPreferences preferences;
    private boolean codeShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Storage private to this activity, shared by resumeTask, persistTask and onOrderEnded.
        preferences = getPreferences(MODE_PRIVATE);

        transport = new TransportV1(this, this);
        // The offer set covers only QR code orders, the one kind of order this screen makes.
        accounting = new AccountingV1(new OfferSet(EnumSet.of(OrderType.QrCode)), transport);
        // The price view's holder opens the wallet through the same showWallet as the wallet
        // button.
        new OfferViewHolder(findViewById(R.id.price), accounting, this).setShowWalletRunnable(this::showWallet);
        findViewById(R.id.walletButton).setOnClickListener(new ThrottleClick(this::showWallet));
        qrCodeViewHolder = new QrCodeViewHolder(findViewById(R.id.qrCard));
        message = findViewById(R.id.message);
        fab = findViewById(R.id.fab);
        fabHolder = new FabHolder(fab);
        fabHolder.reset();
        fab.setOnClickListener(new ThrottleClick(this::onFabClick));

        // Registered before resumeTask, so the activity already listens when a resumed order
        // reports back.
        transport.onQrCodeOrderComplete.add(this);
        transport.onOrderRequestFailed.add(this);
        // A true result means an order is under way again, so the FAB stays disabled until
        // onOrderEnded.
        if (transport.resumeTask(preferences, this)) {
            fab.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        transport.onActivityResume();
        accounting.setBeReadyToWork(true);
    }

    @Override
    protected void onPause() {
        // Both stop work before the transport hears of the pause; onResume turns accounting back
        // on only after transport.onActivityResume.
        transport.setBeReadyToWork(false);
        accounting.setBeReadyToWork(false);
        transport.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // onStop comes before onDestroy, so the pending order is handed to persistTask before the
        // activity can go away.
        transport.persistTask(preferences);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Without this, the transport would keep this destroyed activity as a listener.
        transport.onQrCodeOrderComplete.remove(this);
        transport.onOrderRequestFailed.remove(this);
        super.onDestroy();
    }

    private void showWallet() {
        Intent intent = new Intent(this, WalletActivityV1.class);
        // The wallet opens on the buy page and the referrals page, passed as a Parcelable array
        // under EXTRA_PAGES.
        intent.putExtra(WalletActivity.EXTRA_PAGES, new IPreferencesPage[]{new BuyProofPage(), new ReferralsPage()});
        startActivity(intent);
    }

    private void onFabClick(View view) {
        // While a code is shown, the FAB is a close button and makes no order.
        if (codeShown) {
            codeShown = false;
            qrCodeViewHolder.hide();
            fabHolder.setState(false, true);
            return;
        }

        String text = message.getText().toString().trim();
        // Checks run in order: a message of only spaces trims to empty and marks the field; a
        // missing price requests offers and tells the user; only then is the code ordered.
        if (text.isEmpty()) {
            message.setError(getString(R.string.message_required));
        } else if (!accounting.isReadyForMainTask()) {
            accounting.requestMissingOffers();
            Snackbar.make(fab, R.string.requesting_price, Snackbar.LENGTH_SHORT).show();
        } else if (transport.requestQrCode(text)) {
            // When requestQrCode returns false, nothing changes and the FAB stays usable.
            fab.setEnabled(false);
        }
    }

    @Override
    public void onQrCodeOrderComplete(IQrCodeOrderResult result, long timeToComplete) {
        // Ends the order first, which re-enables the FAB, then turns the FAB into its close state;
        // codeShown makes the next click hide the code.
        onOrderEnded();
        qrCodeViewHolder.setCode(result);
        qrCodeViewHolder.show();
        fabHolder.setState(true, true);
        codeShown = true;
    }

    @Override
    public void onOrderRequestFailed(OrderType orderType, int action, IOrderData orderData, Exception error) {
        onOrderEnded();
        // orderType, action and orderData are ignored; the user sees ErrorHelper's text for the
        // error in a long snackbar.
        Snackbar.make(fab, ErrorHelper.getErrorMessage(error, this), Snackbar.LENGTH_LONG).show();
    }

    /**
     * An ended order is not resumed again, and the next one needs a new offer.
     */
    private void onOrderEnded() {
        // Runs on success and on failure, so either end re-enables the FAB.
        preferences.edit().remove("otask").apply();
        fab.setEnabled(true);
        accounting.requestMissingOffers();
    }
}
