package io.prover;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 that answers each path with the reply a test sets, and keeps the
 * last request body and Authorization header per path. The app's API address points at it.
 */
public final class ScriptedServer {
    private static ScriptedServer instance;

    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    public final Map<String, String> authorizations = new ConcurrentHashMap<>();

    private ScriptedServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null) authorizations.put(path, authorization);
            Object[] reply = replies.getOrDefault(path, new Object[]{404, "{}"});
            byte[] out = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.setProperty("io.prover.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static synchronized ScriptedServer get() throws IOException {
        if (instance == null) instance = new ScriptedServer();
        instance.replies.clear();
        instance.bodies.clear();
        instance.authorizations.clear();
        return instance;
    }

    public void reply(String path, int code, String body) {
        replies.put(path, new Object[]{code, body});
    }
}
