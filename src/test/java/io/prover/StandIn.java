package io.prover;

import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.standin.ApiServer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The API stand-in, started once for the tests of a class loader, with the app's server addresses
 * pointed at it before the app's classes read them.
 */
public final class StandIn {
    private static ApiServer server;
    private static final AtomicInteger accounts = new AtomicInteger();

    private StandIn() {
    }

    public static synchronized ApiServer get() throws IOException {
        if (server == null) {
            server = new ApiServer(0);
            server.start();
            System.setProperty("io.prover.api.url", server.url());
            System.setProperty("io.prover.upload.url", server.url() + "/verification/Verification/UploadFile");
        }
        return server;
    }

    /**
     * Registers a new account through the app's transport, which keeps its session.
     */
    public static String register(ProverTransport transport) {
        String email = "user" + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        AtomicReference<Session> session = new AtomicReference<>();
        transport.registerAndLogin(email, "password1", (request, result) -> session.set(result));
        Robo.idleUntil(() -> session.get() != null);
        return email;
    }
}
