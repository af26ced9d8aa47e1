// Stub backend endpoint: the event collection handler (jsoncollectionhandler.ashx) that the app's
// queued events are posted to. It keeps every event it is sent, by uid, for the tests to read.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /mcccollect/jsoncollectionhandler.ashx takes a JSON array of events, each with its uid and
 * utc_timestamp, and keeps them by uid (an event sent again replaces itself). It answers 200 with
 * the number of events taken, or 400 when the body is not such an array.
 */
public final class EventCollectionEndpoints {

    private static final Map<String, JSONObject> EVENTS = new LinkedHashMap<>();

    private EventCollectionEndpoints() {
    }

    static void register() {
        StubBackend.handle("/mcccollect/jsoncollectionhandler.ashx", EventCollectionEndpoints::collect);
    }

    private static void collect(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubBackend.respond(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<JSONObject> events = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.getJSONObject(i);
                event.getString("uid");
                event.getLong("utc_timestamp");
                events.add(event);
            }
        } catch (JSONException e) {
            StubBackend.respond(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (EVENTS) {
            for (JSONObject event : events) {
                EVENTS.put(event.optString("uid"), event);
            }
        }
        StubBackend.respond(exchange, 200, "text/plain", String.valueOf(events.size()).getBytes(StandardCharsets.UTF_8));
    }

    /** The events taken so far, in the order they first came. */
    public static List<JSONObject> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS.values());
        }
    }
}
