/*
 * Exercises the rules of the offer and reply models. OfferSet keeps one offer per OrderType and
 * OfferStorage asks again for an outdated offer whose renewal fails. Coins keep their scale when
 * added, and a fake offer stays fake through JSON. Referral and verification replies parse nulls
 * and nested codes, GeoTag packs absent or far precisions, and a LiveNetworkDataKeeper fetches
 * again after an empty answer. Only the first test goes through ProverTransport; the others build
 * their data from literal JSON or constructors.
 */
package io.prover.common.v1.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import io.prover.Robo;
import io.prover.StandIn;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.keeper.LiveNetworkDataKeeper;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.referral.responce.ReferralUser;
import io.prover.common.v1.transport.api2.services.responce.Offer2;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.verification.responce.VerificationResultReply;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the price, the orders and the replies rest on: offers kept and asked for again,
 * server amounts, and replies as the server may send them.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersAndRepliesTest {

    /** The server's address is read once, so the stand-in starts before any class reads it. */
    @Before
    public void setUp() throws Exception {
        StandIn.get();
    }

    /** An offer of the type as the server sends it, received at the given time. */
    private static Offer2 offer(String type, long received) throws Exception {
        // The received time is passed apart from the JSON, so a test can make an offer look old or
        // new without changing its server fields.
        return new Offer2(new JSONObject("{\"offerId\":\"o1\",\"type\":\"" + type + "\",\"created\":\"2026-01-01T00:00:00Z\","
                + "\"submitDeadline\":\"2026-01-01T00:10:00Z\",\"submitPrice\":1}"), received, false);
    }

    @Test
    public void anOutdatedOfferWhoseRenewalFailsIsAskedForAgain() throws Exception {
        ProverTransport transport = ProverTransport.getInstance(ApplicationProvider.getApplicationContext());
        OfferSet offers = new OfferSet(EnumSet.of(OrderType.QrCode));
        OfferStorage storage = new OfferStorage(offers, transport, new INetworkRequestListener.Builder<>().build());
        // Received 3,600,000 ms (one hour) ago, so the offer is outdated when the keeper asks for
        // a value.
        offers.add(offer("qr", System.currentTimeMillis() - 3_600_000));
        // Switched before the request so that the renewal fails.
        StandIn.useUnknownSession();

        storage.getKeeper(OrderType.QrCode).requestValue(null, true);
        // Waits until the QrCode state has moved off 5 and its slot is empty. The state is then
        // expected to be 6, with QrCode first among the offers to request.
        Robo.idleUntil(() -> offers.getOfferState(OrderType.QrCode) != 5 && offers.getOffer(OrderType.QrCode) == null);

        assertEquals(6, offers.getOfferState(OrderType.QrCode));
        assertEquals(OrderType.QrCode, offers.offersToRequest().get(0));
    }

    @Test
    public void aRemovedSwypeOfferLeavesTheServerDefaultSlotToo() throws Exception {
        OfferSet offers = new OfferSet(EnumSet.of(OrderType.SwypeFull));
        IOffer swype = offer("swype-full", System.currentTimeMillis());
        offers.add(swype);

        // Removing the swype-full offer must clear both the swype code offer and the
        // SwypeServerDefault slot.
        offers.remove(swype);

        assertNull(offers.getSwypeCodeOffer());
        assertNull(offers.getOffer(OrderType.SwypeServerDefault));
    }

    @Test
    public void aSumKeepsItsScaleAndAFakeOfferStaysFake() throws Exception {
        // 1 + 2 at scale 8 must equal a Coins of 3 at scale 8, so the sum keeps the scale of its
        // parts.
        assertEquals(new Coins(3L, 8), new Coins(1L, 8).add(new Coins(2L, 8)));
        // A fake offer written with toJson and parsed back must still report isFake.
        assertTrue(new Offer2(Offer2.fake(OrderType.QrCode).toJson()).isFake());
    }

    @Test
    public void repliesParseANullPurchaseAndANestedClapperboardCode() throws Exception {
        // "lastPurchase" is a JSON null here, which must parse as no purchase rather than fail.
        ReferralUser user = new ReferralUser(true, new JSONObject("{\"emailMasked\":\"a***@example.com\",\"code\":\"C1\","
                + "\"qualification\":{\"isQualified\":false,\"maxDaysSinceLastPurchase\":30,\"minReferralsWithPurchases\":2,"
                + "\"countOfDirectWithPurchases\":0,\"lastPurchase\":null}}"));
        assertFalse(user.getQualification().hasPurchasedAnything());

        String block = "{\"blockHash\":\"b\",\"blockHeight\":7,\"blockTimestamp\":1700000000}";
        // The code info sits at data.clapperboard.qrcode.submit, and its message "Hello" must end
        // up in clapperboardCodeInfo.
        VerificationResultReply reply = new VerificationResultReply(new JSONObject("{\"data\":{\"clapperboard\":{\"qrcode\":{"
                + "\"reference\":{\"blockInfo\":" + block + "},\"submit\":{\"message\":\"Hello\",\"clientId\":3,\"transactionInfo\":"
                + "{\"amount\":1,\"blockInfo\":" + block + ",\"recipient\":\"r\",\"sender\":\"s\",\"transactionHash\":\"t\"}}}}}}"), false);
        assertEquals("Hello", reply.clapperboardCodeInfo.message);
    }

    @Test
    public void aGeoTagPacksAnAbsentOrAFarPrecision() {
        // Packed without any precision, both precision fields decode as NaN.
        GeoTag noPrecision = GeoTag.decodeBase64(new GeoTag(51.5, -0.1, GeoTag.GeoType.GPS).packBase64());
        assertTrue(Float.isNaN(noPrecision.precision));
        assertTrue(Float.isNaN(noPrecision.altitude_precision));

        // A precision of 5000 does not survive packing; it decodes as 3276.7, while the altitude
        // precision 4.2 comes back within 0.01.
        GeoTag coarse = GeoTag.decodeBase64(new GeoTag(51.5, -0.1, 5000f, 10, 4.2f, GeoTag.GeoType.GSM, 0).packBase64());
        assertEquals(3276.7f, coarse.precision, 0.01f);
        assertEquals(4.2f, coarse.altitude_precision, 0.01f);
    }

    @Test
    public void aKeeperWhoseFetchAnswersNothingFetchesAgain() {
        AtomicInteger fetches = new AtomicInteger();
        // Every fetch answers done with a null value.
        LiveNetworkDataKeeper<String> keeper = new LiveNetworkDataKeeper<>(1000, listener -> {
            fetches.incrementAndGet();
            listener.onNetworkRequestDone(null, null);
        });

        // Two update(true) calls give two fetches, so the null answer left no value that would
        // stop the second fetch.
        keeper.update(true);
        keeper.update(true);

        assertEquals(2, fetches.get());
    }
}
