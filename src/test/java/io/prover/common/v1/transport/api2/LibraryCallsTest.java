/*
 * Tests ProverTransport against a server reached through StandIn, covering file verification, hash
 * and swype-code orders, and game results. setUp fetches the transport singleton and registers it
 * with StandIn before each test. The verify helper runs a VerifyFileTask over in-memory bytes and
 * records upload progress. orderModel builds a TransportV1 with AccountingV1 on a real activity
 * and waits until it is ready; swype then orders a code on that model. Tests wait with
 * Robo.idleUntil on flags that the callbacks set, and no test reads a result before its wait ends.
 */
package io.prover.common.v1.transport.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import io.prover.Robo;
import io.prover.StandIn;
import io.prover.common.model.IOpenable;
import io.prover.common.transport.IOrderData;
import io.prover.common.transport.IPostFileHashOrderResult;
import io.prover.common.transport.ISwypeCodeOrderResult;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.TransportModel;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.v1.model.AccountingV1;
import io.prover.common.v1.model.OfferSet;
import io.prover.common.v1.transport.api2.task.verify.VerifyFileTask;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameGetResultResponce;
import io.prover.common.v1.transport.model.game.IGameSendResultResponse;
import io.prover.common.writeable.FileType;
import io.prover.common.writeable.FilesService;
import io.prover.common.writeable.IWriteableDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private ProverTransport transport;

    @Before
    public void setUp() throws Exception {
        StandIn.get();
        transport = ProverTransport.getInstance(context);
        StandIn.register(transport);
    }

    /**
     * Each open() returns a new stream at position 0, so every read sees all the bytes. length()
     * is the array size, which the first test compares with the upload progress.
     */
    private static IOpenable openable(byte[] content) {
        return new IOpenable() {
            @Override
            public String getName() {
                return "clip.mp4";
            }

            @Override
            public long length() {
                return content.length;
            }

            @Override
            public String getMime() {
                return "video/mp4";
            }

            @Override
            public InputStream open() {
                return new ByteArrayInputStream(content);
            }
        };
    }

    /**
     * The same bytes always give the same 32-byte digest, so a hash posted here matches the file
     * that is verified later.
     */
    private static byte[] sha256(byte[] content) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(content);
    }

    /** Runs a verification of the content; it stops after the upload when asked. */
    private VerifyFileTask verify(byte[] content, boolean stopAfterUpload, AtomicLong uploaded) {
        // uploaded keeps the last written count that the task reports, so after a full upload it
        // equals the content length.
        VerifyFileTask task = new VerifyFileTask(context, openable(content), null)
                .onUploadProgress((file, written, total) -> uploaded.set(written));
        AtomicBoolean ended = new AtomicBoolean();
        task.onTaskDone(t -> ended.set(true));
        // Any reported error throws an AssertionError from inside the callback.
        task.onError((t, e, recoverable) -> {
            throw new AssertionError(e);
        });
        // compareAndSet(false, x) sets the flag only while it is still false. When stopping, the
        // UPLOAD_FILE step sets it to true; every other step, and every step when not stopping,
        // writes false over false. Once true, later steps cannot clear it.
        task.onStepDone((data, step, next) -> ended.compareAndSet(false, step == VerifyFileTask.Step.UPLOAD_FILE && stopAfterUpload));
        task.start();
        // This runs right after start() and before any idling, so the stop request is in place
        // before the upload step can finish.
        if (stopAfterUpload) task.cancelAfterSendFile();
        // Without a stop, only onTaskDone ends this wait; with one, reaching the upload step also
        // ends it.
        Robo.idleUntil(ended::get);
        return task;
    }

    @Test
    public void aFileWhoseHashWasPostedIsFoundWithACertificate() throws Exception {
        byte[] content = "recorded frames".getBytes(StandardCharsets.UTF_8);
        // The HashNoSwype offer has to be fetched first because the hash submission takes it as an
        // argument.
        IOffer offer = StandIn.call(l -> transport.getOffer(OrderType.HashNoSwype, l));
        byte[] hash = sha256(content);
        // The submission result is not used; the test only needs the call to complete before the
        // verification starts.
        StandIn.<IOfferResult>call(l -> transport.orderSubmitHashTransaction(offer, hash, null, l));

        AtomicLong uploaded = new AtomicLong();
        VerificationResultReply result = verify(content, false, uploaded).getData().getVerificationResult();

        assertEquals(VerificationResultReply.ResultStatus.FoundInBlockchain, result.status);
        assertEquals(VerificationResultReply.SwypeType.NoSwype, result.submitHashType);
        assertTrue(result.proverPdfCertificateUrl.contains("/verification/Certificates/"));
        // "recorded frames" is 15 UTF-8 bytes, so the last progress value must be 15.
        assertEquals(content.length, uploaded.get());
    }

    @Test
    public void anUnknownFileIsNotFoundAndAStoppedTaskEndsAtItsUpload() throws Exception {
        // These bytes were never posted, so no status is found and there is no certificate URL.
        VerificationResultReply result = verify("never posted".getBytes(StandardCharsets.UTF_8), false, new AtomicLong())
                .getData().getVerificationResult();
        assertEquals(VerificationResultReply.ResultStatus.NothingFound, result.status);
        assertNull(result.proverPdfCertificateUrl);

        VerifyFileTask stopped = verify("stop after upload".getBytes(StandardCharsets.UTF_8), true, new AtomicLong());
        // Six seconds of wall-clock idling give any late step time to run, so a result appearing
        // here would show that the stop did not hold.
        long end = System.currentTimeMillis() + 6000;
        Robo.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(stopped.getData().isFileUploaded());
        assertNull(stopped.getData().getVerificationResult());

        // started again, it goes on from the upload to the result
        stopped.start();
        // The second start() reuses the uploaded data, and the wait ends only once a verification
        // result exists.
        Robo.idleUntil(() -> stopped.getData().getVerificationResult() != null);
    }

    /** The order model of an app that posts file hashes, ready to work. */
    private TransportV1 orderModel(OrderType... offers) {
        // The activity is set up through Robolectric and passed as both constructor arguments.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TransportV1 model = new TransportV1(activity, activity);
        // EnumSet.of(first, rest...) needs offers[0], so at least one type must be given.
        // Repeating offers[0] in the varargs is harmless because a set drops duplicates:
        // (SwypeFast, HashNoSwype) gives {SwypeFast, HashNoSwype}.
        AccountingV1 accounting = new AccountingV1(new OfferSet(EnumSet.of(offers[0], offers)), model);
        accounting.setBeReadyToWork(true);
        // Readiness is first requested and then awaited, so the returned model can place orders
        // straight away.
        Robo.idleUntil(accounting::isReadyForMainTask);
        return model;
    }

    private IWriteableDocument document() throws Exception {
        // Every call returns a document over the same clip.mp4 file in the video directory.
        File file = new File(FilesService.getInstance().getDirectory(FileType.Video), "clip.mp4");
        return IWriteableDocument.ofFile(file, context, FileType.Video);
    }

    /** Orders a swype code, which comes without any failed request on the way. */
    private ISwypeCodeOrderResult swype(TransportV1 model) {
        AtomicReference<ISwypeCodeOrderResult> swype = new AtomicReference<>();
        model.onSwypeCodeOrderComplete.add((result, time) -> swype.set(result));
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The failure listener is added before the request, so a request that fails anywhere
        // during the order is caught and checked once the code arrives.
        model.onOrderRequestFailed.add((type, action, data, error) -> failure.set(error));
        // A false return means the model did not accept the request, and the wait below would then
        // never end.
        assertTrue(model.requestSwypeCode());
        Robo.idleUntil(() -> swype.get() != null);
        assertNull(failure.get());
        return swype.get();
    }

    @Test
    public void aSwypeCodeComesForAFastOfferAndForAFullOne() {
        ISwypeCodeOrderResult fast = swype(orderModel(OrderType.SwypeFast));
        assertEquals(OrderType.SwypeFast, fast.getOrderType());
        // The code must be four to six digits from 1 to 9; a zero anywhere fails the match.
        assertTrue(fast.getSwypeCode().matches("[1-9]{4,6}"));

        TransportV1 fullModel = orderModel(OrderType.SwypeFull);
        AtomicInteger completions = new AtomicInteger();
        // This counter is added before swype() adds its own listeners, so it counts every
        // completion from the start.
        fullModel.onSwypeCodeOrderComplete.add((result, time) -> completions.incrementAndGet());
        ISwypeCodeOrderResult full = swype(fullModel);
        assertEquals(OrderType.SwypeFull, full.getOrderType());
        assertTrue(full.getSwypeCode().matches("[1-9]{4,6}"));
        // one poll at a time, so the code completes the order once
        long end = System.currentTimeMillis() + 3000;
        // A second completion within these three seconds would raise the count to 2.
        Robo.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(1, completions.get());
    }

    @Test
    public void aPostedHashIsConfirmedWithOrWithoutASwype() throws Exception {
        // Both offer types are given so that the swype post and the no-swype post each have an
        // offer.
        TransportV1 model = orderModel(OrderType.SwypeFast, OrderType.HashNoSwype);
        AtomicReference<String> confirmedOffer = new AtomicReference<>();
        model.onOrderConfirmed.add((document, digest, offerId, action) -> confirmedOffer.set(offerId));
        AtomicReference<IPostFileHashOrderResult> posted = new AtomicReference<>();
        model.onPostFileOrderComplete.add((result, document, time) -> posted.set(result));

        ISwypeCodeOrderResult swype = swype(model);
        assertTrue(model.postFileHash(document(), swype, sha256("with swype".getBytes()), null));
        Robo.idleUntil(() -> posted.get() != null);
        // The confirmed offer id must be the order id of the swype code that the post used.
        assertEquals(swype.getOrderId(), confirmedOffer.get());
        assertEquals(OrderType.SwypeFast, posted.get().getOrderType());

        // Clearing the result makes the next wait see only the no-swype post and not the first
        // one.
        posted.set(null);
        // The no-swype post takes its offer from the model's own holder.
        assertTrue(model.postFileHashNoSwype(document(), sha256("no swype".getBytes()), model.getPostFileNoHashOfferHolder(), null));
        Robo.idleUntil(() -> posted.get() != null);
        assertEquals(OrderType.HashNoSwype, posted.get().getOrderType());
    }

    @Test
    public void aFailedHashPostIsSentAgain() throws Exception {
        TransportV1 model = orderModel(OrderType.HashNoSwype);
        AtomicReference<IOrderData> failed = new AtomicReference<>();
        model.onOrderRequestFailed.add((type, action, data, error) -> failed.set(data));
        AtomicReference<IPostFileHashOrderResult> posted = new AtomicReference<>();
        model.onPostFileOrderComplete.add((result, document, time) -> posted.set(result));
        // The registered session is kept so it can be put back for the retry.
        Session session = SessionManager.INSTANCE.getSession();

        // With no session the post fails, and onOrderRequestFailed hands back the order data that
        // the retry needs.
        SessionManager.INSTANCE.setSession(null);
        model.postFileHashNoSwype(document(), sha256("retried".getBytes()), model.getPostFileNoHashOfferHolder(), null);
        Robo.idleUntil(() -> failed.get() != null);

        // The session has to be restored before the retry, or the retry would fail the same way.
        SessionManager.INSTANCE.setSession(session);
        model.retrySendFileRequest(failed.get());
        Robo.idleUntil(() -> posted.get() != null);
        assertFalse(posted.get().isStillPending());
    }

    @Test
    public void aGameResultIsCommittedAndItsBestReadBack() {
        IGameSendResultResponse sent = StandIn.call(l -> transport.sendGameResult(new GameData(GameMode.InfiniteLengthSwype, 30, 9000L), null, l));
        assertEquals(30, sent.getCurrentResult().getStepCount());
        assertTrue(sent.isNewRecord());
        // A weaker second result of 12 steps and 4000 is sent; the best result read back must
        // still be the first one.
        StandIn.<IGameSendResultResponse>call(l -> transport.sendGameResult(new GameData(GameMode.InfiniteLengthSwype, 12, 4000L), null, l));

        IGameGetResultResponce best = StandIn.call(l -> transport.getGameResult(GameMode.InfiniteLengthSwype, l));
        assertEquals(30, best.getBestResult().getStepCount());
        assertEquals(9.0f, best.getBestResult().getGameTime(), 0.001f);
        assertNotNull(best.getBestResult().getCountryCode());
        // the app ranks its own results as the server does: more steps are better
        assertTrue(new GameData(GameMode.InfiniteLengthSwype, 30, 9000L).isThisBetterThen(new GameData(GameMode.InfiniteLengthSwype, 12, 4000L)));
    }
}
