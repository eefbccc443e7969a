/*
 * Runs NetworkRequest against the URL given by the io.prover.api.url system property and records
 * every listener callback as a string in events. Each test then checks the order: "start" followed
 * by exactly one of done, error or cancel. The request parses one named JSON field of the reply,
 * so asking for a missing field, calling an unknown path and cancelling each give their own event
 * list.
 */
package io.prover.common.transport.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.prover.Robo;
import io.prover.StandIn;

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
    /**
     * Listener callbacks add to this list while the test's waiting loop reads it, so the list has
     * to tolerate concurrent access.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    @Before
    public void setUp() throws Exception {
        StandIn.get();
    }

    /**
     * Asks for the currency quotes and reads the named field of the reply.
     */
    private NetworkRequest<String> request(String path, String field) {
        INetworkRequestListener<String> listener = new INetworkRequestListener.Builder<String>()
                .start(r -> events.add("start"))
                .done((r, value) -> events.add("done " + value))
                .error((r, e) -> events.add("error " + e.getClass().getSimpleName()))
                .cancel(r -> events.add("cancel"))
                .build();
        return new NetworkRequest<String>(new OkHttpClient(), System.getProperty("io.prover.api.url"), listener) {
            @Override
            protected String parse(String body, int code) throws JSONException {
                // JSONObject.get throws JSONException when the field is absent, which the request
                // reports as the event "error JSONException".
                return String.valueOf(new JSONObject(body).get(field));
            }

            @Override
            protected Request createRequest() {
                // The anonymous subclass supplies only the path; the base URL and client are
                // passed to the constructor above.
                return createRequest(path, RequestType.Get, null);
            }
        };
    }

    private void runToEnd(NetworkRequest<String> request) {
        request.execute();
        // Two events means start plus the single ending event, so this waits until the request has
        // finished one way or the other.
        Robo.idleUntil(() -> events.size() == 2);
    }

    @Test
    public void startThenDoneWithTheParsedReply() {
        runToEnd(request("/payments/Payments/Quotes", "data"));
        assertEquals("start", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("done [{"));
    }

    @Test
    public void aReplyThatDoesNotParseIsAnError() {
        runToEnd(request("/payments/Payments/Quotes", "missing"));
        assertEquals(List.of("start", "error JSONException"), events);
    }

    @Test
    public void anErrorStatusGoesThroughParseException() {
        runToEnd(request("/no/such/path", "data"));
        assertEquals(List.of("start", "error ServerException"), events);
    }

    @Test
    public void aCancelledRequestReportsOnlyTheCancel() throws Exception {
        NetworkRequest<String> request = request("/payments/Payments/Quotes", "data");
        request.execute();
        request.cancel();
        // Waiting for two events alone would not show that nothing follows the cancel. The sleep
        // and the extra idle give a late done or error time to arrive before the list is compared.
        Robo.idleUntil(() -> events.size() == 2);
        Thread.sleep(200);
        Robo.idleUntil(() -> true);
        assertEquals(List.of("start", "cancel"), events);
    }
}
