// Stub backend: the operator's problem-message service, bmessage.ashx. It keeps one thread per
// reported problem (the user's messages and the operator's), and its static methods stand in for
// the operator's staff, who answer a problem (with an optional tag, "speedtest" or "routetest")
// or close its ticket.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * bmessage.ashx takes a JSON object with "problems" (the uids of the user's problems) and
 * "messages" (the user's new messages: event_uid, message_id, type, message, date), stores them,
 * and answers with each known problem's ticket_state and the operator's messages (message_id,
 * type, message, date, tag).
 */
public final class ProblemMessageEndpoints {

    /** The threads by problem uid, oldest first. */
    private static final Map<String, ProblemThread> THREADS = new LinkedHashMap<>();
    private static long sNextOperatorMessageId = 1;

    private static final class Message {
        final boolean fromUser;
        final long id;
        final String text;
        final String tag;
        final long date;

        Message(boolean fromUser, long id, String text, String tag, long date) {
            this.fromUser = fromUser;
            this.id = id;
            this.text = text;
            this.tag = tag;
            this.date = date;
        }
    }

    private static final class ProblemThread {
        int ticketState;
        final List<Message> messages = new ArrayList<>();
    }

    private ProblemMessageEndpoints() {
    }

    public static void register() {
        StubBackend.handle("/mcccollect/bmessage.ashx", ProblemMessageEndpoints::exchange);
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubBackend.respond(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = store(request);
        } catch (JSONException e) {
            StubBackend.respond(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubBackend.respond(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized JSONObject store(JSONObject request) throws JSONException {
        JSONArray uids = request.optJSONArray("problems");
        for (int i = 0; uids != null && i < uids.length(); i++) {
            thread(uids.getString(i));
        }
        JSONArray messages = request.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject json = messages.getJSONObject(i);
            ProblemThread thread = thread(json.getString("event_uid"));
            long id = json.getLong("message_id");
            boolean known = false;
            for (Message message : thread.messages) {
                known |= message.fromUser && message.id == id;
            }
            if (!known) {
                thread.messages.add(new Message(true, id, json.getString("message"), null, json.optLong("date")));
            }
        }
        JSONArray answered = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            ProblemThread thread = THREADS.get(uids.getString(i));
            JSONArray operatorMessages = new JSONArray();
            for (Message message : thread.messages) {
                if (!message.fromUser) {
                    operatorMessages.put(new JSONObject()
                            .put("message_id", message.id)
                            .put("type", "normal")
                            .put("message", message.text)
                            .put("date", message.date)
                            .put("tag", message.tag == null ? JSONObject.NULL : message.tag));
                }
            }
            answered.put(new JSONObject()
                    .put("uid", uids.getString(i))
                    .put("ticket_state", thread.ticketState)
                    .put("messages", operatorMessages));
        }
        return new JSONObject().put("problems", answered);
    }

    private static ProblemThread thread(String uid) {
        ProblemThread thread = THREADS.get(uid);
        if (thread == null) {
            thread = new ProblemThread();
            THREADS.put(uid, thread);
        }
        return thread;
    }

    /** The problem's uid, or the newest problem's for null; null if there is none. */
    private static String uid(String uid) {
        String newest = null;
        for (String each : THREADS.keySet()) {
            newest = each;
        }
        return uid != null ? uid : newest;
    }

    /**
     * The operator answers the problem (null: the newest one).
     * @param tag "speedtest" or "routetest" to ask for that test, or null
     * @return false if the stub knows no such problem
     */
    public static synchronized boolean reply(String uid, String text, String tag) {
        ProblemThread thread = THREADS.get(uid(uid));
        if (thread == null) {
            return false;
        }
        thread.messages.add(new Message(false, sNextOperatorMessageId++, text, tag, System.currentTimeMillis()));
        return true;
    }

    /**
     * The operator resolves the problem (null: the newest one): ticket state 1.
     * @return false if the stub knows no such problem
     */
    public static synchronized boolean close(String uid) {
        ProblemThread thread = THREADS.get(uid(uid));
        if (thread == null) {
            return false;
        }
        thread.ticketState = 1;
        return true;
    }

    /** The texts of the problem's thread, the user's and the operator's, in the order received; null if unknown. */
    public static synchronized List<String> messages(String uid) {
        ProblemThread thread = THREADS.get(uid);
        if (thread == null) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        for (Message message : thread.messages) {
            texts.add(message.text);
        }
        return texts;
    }
}
