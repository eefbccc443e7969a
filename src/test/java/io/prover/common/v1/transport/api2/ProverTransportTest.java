/*
 * Tests ProverTransport login, PIN login, balance, session handling and how server refusals map to
 * exception types. setUp registers a fresh account through StandIn and keeps its email, which
 * leaves a session in SessionManager. The listener helper routes a request's value or error into
 * AtomicReferences. await idles until either one is set and returns the error, which is null on
 * success. Several tests clear the session first to check behaviour without one.
 */
package io.prover.common.v1.transport.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import io.prover.Robo;
import io.prover.StandIn;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.transport.exception.ServerException;
import io.prover.common.v1.transport.api2.exception.BadLoginException;
import io.prover.common.v1.transport.api2.exception.BadPincodeException;
import io.prover.common.v1.transport.api2.exception.InsufficientFundsException;
import io.prover.common.v1.transport.api2.exception.InvalidTokenException;
import io.prover.common.v1.transport.model.Currency;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProverTransportTest {
    private ProverTransport transport;
    private String email;

    @Before
    public void setUp() throws Exception {
        StandIn.get();
        transport = ProverTransport.getInstance(ApplicationProvider.getApplicationContext());
        email = StandIn.register(transport);
    }

    /**
     * done and error write into separate references, so a test can tell success from failure after
     * await.
     */
    private <T> INetworkRequestListener<T> listener(AtomicReference<T> result, AtomicReference<Exception> error) {
        return new INetworkRequestListener.Builder<T>()
                .done((request, value) -> result.set(value))
                .error((request, e) -> error.set(e)).build();
    }

    /**
     * A null return means the value arrived and no error was set.
     */
    private static Exception await(AtomicReference<?> result, AtomicReference<Exception> error) {
        Robo.idleUntil(() -> result.get() != null || error.get() != null);
        return error.get();
    }

    @Test
    public void loginKeepsTheNewSession() {
        // This is the session that registration created in setUp.
        Session registered = SessionManager.INSTANCE.getSession();
        AtomicReference<Session> result = new AtomicReference<>();

        transport.login(email, "password1", (request, session) -> result.set(session));
        Robo.idleUntil(() -> result.get() != null);

        // A fresh login must produce a different key and replace the stored session with the same
        // object it returns.
        assertNotEquals(registered.sessionKey, result.get().sessionKey);
        assertSame(result.get(), SessionManager.INSTANCE.getSession());
    }

    @Test
    public void aNewAccountHasItsStartingBalance() {
        AtomicReference<IBalance> balance = new AtomicReference<>();
        transport.balance.observeForever(balance::set);

        transport.balance.update(true);
        Robo.idleUntil(() -> balance.get() != null);

        // A new account starts with 100 Proof and 5 Usd; the 1e-9 delta allows for floating-point
        // amounts.
        assertEquals(100, balance.get().getAmount(Currency.Proof), 1e-9);
        assertEquals(5, balance.get().getAmount(Currency.Usd), 1e-9);
    }

    @Test
    public void aWrongPasswordIsABadLogin() {
        // The session is cleared first, so the check below shows that a failed login stores no
        // session.
        SessionManager.INSTANCE.setSession(null);
        AtomicReference<Session> session = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();

        transport.login(email, "wrong-password", listener(session, error));

        assertTrue(await(session, error) instanceof BadLoginException);
        assertNull(SessionManager.INSTANCE.getSession());
    }

    @Test
    public void onlyThePinSetForThisDeviceLogsIn() {
        AtomicReference<Boolean> created = new AtomicReference<>();
        // The PIN is created while the registration session is still active, and the session is
        // cleared only after creation completes.
        transport.createPin(new int[]{1, 2, 3, 4}, (request, ok) -> created.set(ok));
        Robo.idleUntil(() -> created.get() != null);
        SessionManager.INSTANCE.setSession(null);

        AtomicReference<Session> session = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // The same digits in reverse order must be refused as a bad PIN code.
        transport.pinLogin(new int[]{4, 3, 2, 1}, listener(session, error));
        assertTrue(await(session, error) instanceof BadPincodeException);

        // Only the error is reset; session is still null from the refused attempt, so await waits
        // for the second call.
        error.set(null);
        transport.pinLogin(new int[]{1, 2, 3, 4}, listener(session, error));
        assertNull(await(session, error));
        assertSame(session.get(), SessionManager.INSTANCE.getSession());
    }

    @Test
    public void withoutASessionNothingIsSent() {
        SessionManager.INSTANCE.setSession(null);
        AtomicReference<IOffer> offer = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();

        // Without a session getOffer returns null, and the listener still receives a
        // ServerException carrying code 401.
        assertNull(transport.getOffer(OrderType.QrCode, listener(offer, error)));
        assertEquals(401, ((ServerException) await(offer, error)).getErrorCode());
    }

    @Test
    public void theServerRefusesASessionItDoesNotKnow() throws Exception {
        StandIn.useUnknownSession();
        AtomicReference<IOffer> offer = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();

        transport.getOffer(OrderType.QrCode, listener(offer, error));

        assertTrue(await(offer, error) instanceof InvalidTokenException);
    }

    @Test
    public void aWithdrawalAboveTheBalanceIsRefused() {
        AtomicReference<IWithdrawTokensReply> reply = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();

        // 100,000,000 is far above the starting balance of 100 Proof and 5 Usd, so the transfer is
        // refused for insufficient funds.
        transport.doMoneyTransfer(StandIn.address(1), "m", BigInteger.valueOf(100_000_000), listener(reply, error));

        assertTrue(await(reply, error) instanceof InsufficientFundsException);
    }
}
