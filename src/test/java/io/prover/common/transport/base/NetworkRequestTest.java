package io.prover.common.transport.base;

import static org.junit.Assert.assertEquals;

import io.prover.Robo;
import io.prover.ScriptedServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ScriptedServer server;

    @Before
    public void setUp() throws Exception {
        server = ScriptedServer.get();
    }

    private NetworkRequest<String> request() {
        INetworkRequestListener<String> listener = new INetworkRequestListener.Builder<String>()
                .start(r -> events.add("start"))
                .done((r, value) -> events.add("done " + value))
                .error((r, e) -> events.add("error " + e.getClass().getSimpleName()))
                .cancel(r -> events.add("cancel"))
                .build();
        return new NetworkRequest<String>(new OkHttpClient(), System.getProperty("io.prover.api.url"), listener) {
            @Override
            protected String parse(String body, int code) throws JSONException {
                return new JSONObject(body).getString("v");
            }

            @Override
            protected Request createRequest() {
                return createRequest("/probe", RequestType.Get, null);
            }
        };
    }

    private void runToEnd(NetworkRequest<String> request) {
        request.execute();
        Robo.idleUntil(() -> events.size() == 2);
    }

    @Test
    public void startThenDoneWithTheParsedReply() {
        server.reply("/probe", 200, "{\"v\":\"ok\"}");
        runToEnd(request());
        assertEquals(List.of("start", "done ok"), events);
    }

    @Test
    public void aReplyThatDoesNotParseIsAnError() {
        server.reply("/probe", 200, "not json");
        runToEnd(request());
        assertEquals(List.of("start", "error JSONException"), events);
    }

    @Test
    public void anErrorStatusGoesThroughParseException() {
        server.reply("/probe", 500, "down");
        runToEnd(request());
        assertEquals(List.of("start", "error ServerException"), events);
    }

    @Test
    public void aCancelledRequestReportsOnlyTheCancel() throws Exception {
        server.reply("/probe", 200, "{\"v\":\"ok\"}");
        NetworkRequest<String> request = request();
        request.execute();
        request.cancel();
        Robo.idleUntil(() -> events.size() == 2);
        Thread.sleep(200);
        Robo.idleUntil(() -> true);
        assertEquals(List.of("start", "cancel"), events);
    }
}
