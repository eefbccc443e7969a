package io.prover.clapperboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.prover.AppHost;
import io.prover.Robo;
import io.prover.StandIn;
import io.prover.common.transport.OrderType;
import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.model.AccountingV1;
import io.prover.common.v1.model.OfferSet;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.TransportV1;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;
import io.prover.common.v1.view.OfferViewHolder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.util.BigIntegers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        StandIn.get();
        StandIn.register(ProverTransport.getInstance(context));
    }

    private void openWithPrice() {
        host.start(new Intent(context, MainActivity.class));
        // Waits for the offers, shown as the price, before any test orders.
        host.until(() -> host.shows("Price: 1.00 PF"));
    }

    private void order(String text) {
        host.type(R.id.message, text);
        host.click(R.id.fab);
    }

    /** The number the shown QR code encodes, as the 46 bytes the server sent. */
    private static byte[] shownCode(View card) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrCodeImage)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The QR code holds decimal digits, read back from the bitmap's pixels as a luminance
        // source.
        String digits = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The number is written as 46 unsigned big-endian bytes, padded with the leading zeros
        // that BigInteger drops.
        return BigIntegers.asUnsignedByteArray(46, new BigInteger(digits));
    }

    @Test
    public void anOrderedCodeIsShownWithItsMessageAndTheCrossHidesIt() throws Exception {
        openWithPrice();
        ImageView fab = (ImageView) host.view(R.id.fab);
        // Kept so assertNotSame can show the fab switched drawables; it compares references, so
        // any new drawable object passes.
        Drawable orderIcon = fab.getDrawable();
        order("Meet me at noon");
        View card = host.view(R.id.qrCard);
        host.until(card::isShown);
        Drawable crossIcon = fab.getDrawable();
        assertNotSame(orderIcon, crossIcon);

        assertEquals("Meet me at noon", ((TextView) card.findViewById(R.id.originalText)).getText().toString());
        byte[] messageHash = MessageDigest.getInstance("SHA-256").digest("Meet me at noon".getBytes(StandardCharsets.UTF_8));
        // The first 32 bytes of the code must be the SHA-256 of the UTF-8 message.
        assertArrayEquals(messageHash, Arrays.copyOf(shownCode(card), 32));

        // Real time of the throttle's timeout between the two taps on the fab, so the second is
        // not taken as a repeat.
        Thread.sleep(ThrottleClick.DEFAULT_TIMEOUT);
        host.click(R.id.fab);
        host.until(() -> !card.isShown());
        assertNotSame(crossIcon, fab.getDrawable());
    }

    @Test
    public void aDestroyedScreensPriceHearsNoMoreOffers() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // A bare activity supplies the context and lifecycle; the holder is built on it and the
        // activity is then destroyed.
        AccountingV1 accounting = new AccountingV1(new OfferSet(EnumSet.of(OrderType.QrCode)), new TransportV1(screen.get(), screen.get()));
        TextView price = new TextView(screen.get());
        new OfferViewHolder(price, accounting, screen.get());
        screen.pause().stop().destroy();

        // Marker text: if the holder still listened, the posted offers would overwrite it.
        price.setText("gone");
        accounting.offerStorage.onOffersUpdated.postNotifyEvent(accounting.offers);
        // A condition true at once runs the looper a single pass, enough for the posted event to
        // be delivered.
        Robo.idleUntil(() -> true);
        assertEquals("gone", price.getText().toString());
    }

    @Test
    public void thePriceChipCyclesTheCurrency() {
        openWithPrice();
        host.click(R.id.price);
        // The currency starts as the proof, saved by StandIn.get, so one tap moves to the dollar
        // price.
        host.until(() -> host.shows("Price: $0.05"));
    }

    @Test
    public void anOrderErrorIsShownWithItsText() {
        openWithPrice();
        AtomicReference<IWithdrawTokensReply> spent = new AtomicReference<>();
        ProverTransport.getInstance(context).doMoneyTransfer(StandIn.address(2), "all of it",
                BigInteger.valueOf(99_200_000), (request, reply) -> spent.set(reply));
        Robo.idleUntil(() -> spent.get() != null);

        order("Too expensive");
        host.until(() -> host.shows("Not enough funds."));
    }

    @Test
    public void anOrderPendingWhenTheScreenStopsGoesOnWhenItIsMadeAgain() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the price so the tap below places an order.
        Robo.idleUntil(() -> ((TextView) first.get().findViewById(R.id.price)).getText().toString().startsWith("Price"));
        ((TextView) first.get().findViewById(R.id.message)).setText("Still coming");
        first.get().findViewById(R.id.fab).performClick();
        // The screen is destroyed before the order's reply is handled; the second activity must
        // pick the order up and show its card with the same message.
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.idleUntil(() -> second.findViewById(R.id.qrCard).isShown());
        assertTrue(((TextView) second.findViewById(R.id.originalText)).getText().toString().equals("Still coming"));
    }
}
