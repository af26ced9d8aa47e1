// Stub backend: the remote settings endpoint, mccsettings.ashx. It answers the keys that the app's
// request names with their values in the settings file stubs/remote-settings.properties, which it
// reads on every request (so a run can change it), or with the values a test has set.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The request is {@code <settings_request><setting key="..."/>...</settings_request>}; the answer
 * is {@code <settings><setting key="...">value</setting>...</settings>}, with each asked key that
 * has a value.
 */
public final class RemoteSettingsEndpoints {

    private static final String SETTINGS_FILE = "stubs/remote-settings.properties";
    private static final Map<String, String> SET_BY_TEST = new ConcurrentHashMap<>();

    private RemoteSettingsEndpoints() {
    }

    public static void register() {
        StubBackend.handle("/mcccollect/mccsettings.ashx", RemoteSettingsEndpoints::settings);
    }

    /** Answers this value for the key instead of the file's; null goes back to the file's. */
    public static void setSetting(String key, String value) {
        if (value == null) {
            SET_BY_TEST.remove(key);
        } else {
            SET_BY_TEST.put(key, value);
        }
    }

    private static void settings(HttpExchange exchange) throws IOException {
        NodeList asked;
        try (InputStream body = exchange.getRequestBody()) {
            asked = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body)
                    .getElementsByTagName("setting");
        } catch (Exception e) {
            StubBackend.respond(exchange, 400, "text/plain", "not a settings request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Properties values = new Properties();
        try (Reader file = Files.newBufferedReader(Paths.get(SETTINGS_FILE), StandardCharsets.UTF_8)) {
            values.load(file);
        }
        values.putAll(SET_BY_TEST);
        StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><settings>");
        for (int i = 0; i < asked.getLength(); i++) {
            String key = ((Element) asked.item(i)).getAttribute("key");
            String value = values.getProperty(key);
            if (value != null) {
                answer.append("<setting key=\"").append(escape(key)).append("\">").append(escape(value)).append("</setting>");
            }
        }
        answer.append("</settings>");
        StubBackend.respond(exchange, 200, "text/xml; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
