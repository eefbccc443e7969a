package io.prover.common.v1.transport.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import io.prover.Robo;
import io.prover.ScriptedServer;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.transport.exception.ServerException;
import io.prover.common.v1.transport.api2.auth.ProverApi2Session;
import io.prover.common.v1.transport.api2.exception.BadLoginException;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.IOffer;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProverTransportTest {
    private static final String SESSION = "{\"data\":{\"accessToken\":\"token-1\",\"expires\":\"2099-01-01T00:00:00Z\",\"refreshToken\":\"refresh-1\"}}";

    private ScriptedServer server;
    private ProverTransport transport;

    @Before
    public void setUp() throws Exception {
        server = ScriptedServer.get();
        SessionManager.INSTANCE.setSession(null);
        transport = ProverTransport.getInstance(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void loginSendsCredentialsAndKeepsTheSession() throws Exception {
        server.reply("/users/Authentication/Login", 200, SESSION);
        AtomicReference<Session> result = new AtomicReference<>();

        transport.login("ann@example.com", "secret1", (request, session) -> result.set(session));
        Robo.idleUntil(() -> result.get() != null);

        JSONObject sent = new JSONObject(server.bodies.get("/users/Authentication/Login"));
        assertEquals("ann@example.com", sent.getString("email"));
        assertEquals("secret1", sent.getString("password"));
        assertTrue(sent.getString("deviceId").length() > 0);
        assertEquals("token-1", result.get().sessionKey);
        assertSame(result.get(), SessionManager.INSTANCE.getSession());
    }

    @Test
    public void balanceIsReadWithTheSessionToken() throws Exception {
        SessionManager.INSTANCE.setSession(new ProverApi2Session(new JSONObject(SESSION)));
        server.reply("/payments/Referrals/Balance", 200,
                "{\"data\":[{\"currency\":\"proof\",\"amount\":12.5},{\"currency\":\"USD\",\"amount\":3.25}]}");
        AtomicReference<IBalance> balance = new AtomicReference<>();
        transport.balance.observeForever(value -> balance.set(value));

        transport.balance.update(true);
        Robo.idleUntil(() -> balance.get() != null);

        assertEquals("Bearer token-1", server.authorizations.get("/payments/Referrals/Balance"));
        assertEquals(12.5, balance.get().getAmount(Currency.Proof), 1e-9);
        assertEquals(3.25, balance.get().getAmount(Currency.Usd), 1e-9);
    }

    @Test
    public void notFoundOnLoginIsABadLogin() {
        server.reply("/users/Authentication/Login", 404, "{\"error\":{\"message\":\"no such user\",\"reason\":\"bad\"}}");
        AtomicReference<Exception> error = new AtomicReference<>();

        transport.login("ann@example.com", "wrong", new INetworkRequestListener.Builder<Session>()
                .error((request, e) -> error.set(e)).build());
        Robo.idleUntil(() -> error.get() != null);

        assertTrue(error.get() instanceof BadLoginException);
        assertNull(SessionManager.INSTANCE.getSession());
    }

    @Test
    public void withoutSessionNothingIsSentAndTheListenerHearsAnError() {
        AtomicReference<Exception> error = new AtomicReference<>();

        Object request = transport.getOffer(OrderType.QrCode, new INetworkRequestListener.Builder<IOffer>()
                .error((r, e) -> error.set(e)).build());
        Robo.idleUntil(() -> error.get() != null);

        assertNull(request);
        assertEquals(401, ((ServerException) error.get()).getErrorCode());
        assertTrue(server.bodies.isEmpty());
    }
}
