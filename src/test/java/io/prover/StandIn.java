package io.prover;

import androidx.test.core.app.ApplicationProvider;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.api2.auth.ProverApi2Session;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.utils.CurrencyUtil;
import io.prover.standin.ApiServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bouncycastle.jcajce.provider.digest.Keccak;
import org.bouncycastle.util.encoders.Base32;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API stand-in, started once for the tests of a class loader, with the app's server addresses
 * pointed at it before the app's classes read them.
 */
public final class StandIn {
    /**
     * Static, so every test in the same class loader talks to the same server at the same URLs.
     */
    private static ApiServer server;
    private static final AtomicInteger accounts = new AtomicInteger();

    private StandIn() {
    }

    /**
     * Starts the stand-in if needed, and makes the app a fresh install: nothing in memory, and its
     * currency the proof.
     */
    public static synchronized ApiServer get() throws IOException {
        // forget runs on every call, not just the first, so each test starts without the previous
        // test's session.
        forget();
        CurrencyUtil.saveCurrency(ApplicationProvider.getApplicationContext(), Currency.Proof);
        if (server == null) {
            server = new ApiServer(0);
            server.start();
            // Set once, when the server starts, before any app class reads them; later calls leave
            // them as they are.
            System.setProperty("io.prover.api.url", server.url());
            System.setProperty("io.prover.upload.url", server.url() + "/verification/Verification/UploadFile");
        }
        return server;
    }

    /**
     * Drops what the app holds in memory, as when its process ends: its session, its singletons
     * and the snackbar queue. What it stored stays.
     */
    public static void forget() {
        SessionManager.INSTANCE.setSession(null);
        clear(ProverTransport.class, "instance");
        clear(AuthManager.class, "instance");
        // a snackbar of an earlier test would hold the queue, its timeout gone with that test
        clear("com.google.android.material.snackbar.SnackbarManager", "snackbarManager");
    }

    private static void clear(Class<?> type, String field) {
        clear(type.getName(), field);
    }

    private static void clear(String type, String field) {
        try {
            Field instance = Class.forName(type).getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing class or field fails the caller at once as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A valid address to send to: a version byte, 20 bytes, and the Keccak-256 checksum of those.
     */
    public static String address(int seed) {
        // 25 bytes: the version byte, 20 bytes of which only the first comes from the seed, then 4
        // checksum bytes. The seed is cut to a byte, so seeds 2 and 258 give the same address.
        byte[] address = new byte[25];
        address[0] = (byte) 0x68;
        address[1] = (byte) seed;
        Keccak.Digest256 keccak = new Keccak.Digest256();
        keccak.update(address, 0, 21);
        // The first 4 bytes of the Keccak-256 digest of bytes 0 to 20 become bytes 21 to 24.
        System.arraycopy(keccak.digest(), 0, address, 21, 4);
        return Base32.toBase32String(address);
    }

    /**
     * Makes the app's session one whose token the server does not know.
     */
    public static void useUnknownSession() throws JSONException {
        SessionManager.INSTANCE.setSession(new ProverApi2Session(new JSONObject(
                "{\"data\":{\"accessToken\":\"unknown\",\"expires\":\"2099-01-01T00:00:00Z\",\"refreshToken\":\"r\"}}")));
    }

    /**
     * Runs a call of AuthManager and waits for it to succeed.
     */
    public static void auth(Consumer<AuthManager.LoginListener> call) {
        AtomicBoolean done = new AtomicBoolean();
        call.accept(new AuthManager.LoginListener() {
            @Override
            public void onAuthRequestDone() {
                done.set(true);
            }

            @Override
            public void onAuthRequestFailed(Exception error) {
                // A failed request throws from inside the listener instead of setting done.
                throw new AssertionError(error);
            }
        });
        Robo.idleUntil(done::get);
    }

    /**
     * Runs a call of the transport and waits for its reply, which may be null.
     */
    public static <T> T call(Consumer<INetworkRequestListener<T>> request) {
        AtomicReference<T> result = new AtomicReference<>();
        // A separate flag, because a null reply is a valid result and can't mark completion by
        // itself.
        AtomicBoolean done = new AtomicBoolean();
        request.accept(new INetworkRequestListener.Builder<T>().done((r, v) -> {
            result.set(v);
            done.set(true);
        }).error((r, e) -> {
            throw new AssertionError(e);
        }).build());
        Robo.idleUntil(done::get);
        return result.get();
    }

    /**
     * Registers a new account through the app's transport, which keeps its session.
     */
    public static String register(ProverTransport transport) {
        // The counter and nanoTime make each email new, so registrations don't collide with
        // earlier accounts on the same server.
        String email = "user" + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        AtomicReference<Session> session = new AtomicReference<>();
        transport.registerAndLogin(email, "password1", (request, result) -> session.set(result));
        Robo.idleUntil(() -> session.get() != null);
        return email;
    }
}
