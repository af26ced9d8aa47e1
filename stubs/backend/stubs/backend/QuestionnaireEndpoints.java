// Stub backend: the questionnaire page of survey-collect.example. It keeps each questionnaire it is
// sent (the query's device and questionnaire, and the rating from the posted form) in memory.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /mcccollect/Questionnaires/&lt;operator&gt;/Questionnaire.aspx with the form of the questionnaire
 * page: the rating is the "value" in the radRating control's ClientState JSON.
 */
public final class QuestionnaireEndpoints {

	private static final Pattern RATING_VALUE = Pattern.compile("\"value\"\\s*:\\s*\"?(\\d+)");
	private static final List<Map<String, String>> RECEIVED = new ArrayList<>();

	private QuestionnaireEndpoints() {
	}

	static void register() {
		StubBackend.handle("/mcccollect/Questionnaires/", QuestionnaireEndpoints::questionnaire);
	}

	/** The questionnaires received so far, oldest first: query parameters plus "operator" and "rating". */
	public static synchronized List<Map<String, String>> received() {
		return new ArrayList<>(RECEIVED);
	}

	private static void questionnaire(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (!"POST".equals(exchange.getRequestMethod()) || path.length != 5 || !"Questionnaire.aspx".equals(path[4])) {
			StubBackend.respond(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> questionnaire = parseForm(exchange.getRequestURI().getRawQuery());
		Map<String, String> form;
		try (InputStream in = exchange.getRequestBody()) {
			form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		String state = null;
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (field.getKey().endsWith("radRating_ClientState")) {
				state = field.getValue();
			}
		}
		Matcher rating = RATING_VALUE.matcher(state == null ? "" : state);
		if (!rating.find()) {
			StubBackend.respond(exchange, 400, "text/plain", "no rating".getBytes(StandardCharsets.UTF_8));
			return;
		}
		questionnaire.put("operator", path[3]);
		questionnaire.put("rating", rating.group(1));
		int number;
		synchronized (QuestionnaireEndpoints.class) {
			RECEIVED.add(questionnaire);
			number = RECEIVED.size();
		}
		StubBackend.respond(exchange, 200, "text/html; charset=utf-8",
				("<html><body>Questionnaire " + number + " received</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String encoded) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (encoded == null) {
			return fields;
		}
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
