// Stub backend's registration endpoints: the operator's header check (it answers with the number the
// operator's network knows for the simulated phone, from stubs/network-number.txt or setNetworkNumber),
// the phone-number whitelist (the numbers in stubs/valid-numbers.txt) and the registration handler
// (it issues a registration id and a device id per installation and keeps them).
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class RegistrationEndpoints {
    private static final Path NETWORK_NUMBER_FILE = Paths.get("stubs", "network-number.txt");
    private static final Path VALID_NUMBERS_FILE = Paths.get("stubs", "valid-numbers.txt");

    /** The registered devices by installation id: the fields they sent, with the ids issued. */
    private static final Map<String, Map<String, String>> DEVICES = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_REGISTRATION_ID = new AtomicLong(1000);

    private static volatile String sNetworkNumber = firstNumber(NETWORK_NUMBER_FILE);

    private RegistrationEndpoints() {
    }

    static void register() {
        StubBackend.handle("/headercheck/get.ashx", exchange -> respond(exchange, 200,
                sNetworkNumber == null ? "" : sNetworkNumber));
        StubBackend.handle("/CheckValidPhoneNumber/isValid.ashx", exchange -> respond(exchange, 200,
                numbers(VALID_NUMBERS_FILE).contains(query(exchange).get("p")) ? "yes" : "no"));
        StubBackend.handle("/mcccollect/registrationhandler.ashx", RegistrationEndpoints::registration);
    }

    /** The number the operator's network adds to the header check for the simulated phone; null for none. */
    public static void setNetworkNumber(String number) {
        sNetworkNumber = number;
    }

    /** What the device with this installation id sent, with the registrationid and deviceid issued; null if never registered. */
    public static Map<String, String> device(String installationId) {
        return DEVICES.get(installationId);
    }

    /** A device is refused without an installation id or a number; a known device keeps its ids. */
    private static void registration(HttpExchange exchange) throws IOException {
        Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String installationId = form.get("installationid");
        if (!"POST".equals(exchange.getRequestMethod()) || installationId == null || installationId.isEmpty()
                || form.get("msisdn") == null || form.get("msisdn").isEmpty()) {
            respond(exchange, 403, "refused: an installation id and a number are needed");
            return;
        }
        Map<String, String> device = DEVICES.compute(installationId, (id, known) -> {
            Map<String, String> record = new HashMap<>(form);
            record.put("registrationid", known != null ? known.get("registrationid")
                    : Long.toString(LAST_REGISTRATION_ID.incrementAndGet()));
            record.put("deviceid", known != null ? known.get("deviceid") : UUID.randomUUID().toString());
            return record;
        });
        respond(exchange, 200, "registrationid=" + device.get("registrationid") + "&deviceid=" + device.get("deviceid"));
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        StubBackend.respond(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return decode(query == null ? "" : query);
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The numbers in the file, one a line; lines starting with # are comments. */
    private static List<String> numbers(Path file) throws IOException {
        List<String> numbers = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                numbers.add(line.trim());
            }
        }
        return numbers;
    }

    private static String firstNumber(Path file) {
        try {
            List<String> numbers = numbers(file);
            return numbers.isEmpty() ? null : numbers.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
