// Stub backend endpoints for route recordings: the route upload (drivetestcollectionhandler.ashx),
// which keeps each route it is sent, and the library's default speed-test files that a route's
// speed tests use (the download file, the upload handler and the latency file).
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public final class RouteEndpoints {
    private static final Map<String, String> ROUTES = new ConcurrentHashMap<>();
    private static final Set<String> REFUSED = ConcurrentHashMap.newKeySet();
    private static final int DOWNLOAD_SIZE = 3000 * 3000;
    private static byte[] sDownload;
    private static volatile boolean sRefusing;

    private RouteEndpoints() {
    }

    public static void register() {
        StubBackend.handle("/mcccollect/drivetestcollectionhandler.ashx", RouteEndpoints::collectRoute);
        StubBackend.handle("/mcccollect/random3000x3000.jpg", exchange ->
                StubBackend.respond(exchange, 200, "image/jpeg", download()));
        StubBackend.handle("/mcccollect/dataspeed.ashx", exchange -> {
            long size = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
            StubBackend.respond(exchange, 200, "text/plain", String.valueOf(size).getBytes(StandardCharsets.UTF_8));
        });
        StubBackend.handle("/mcccollect/latency.txt", exchange ->
                StubBackend.respond(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8)));
    }

    /** The route XML received with this uid, or null. */
    public static String route(String uid) {
        return ROUTES.get(uid);
    }

    /** While refusing, the upload answers 503 and keeps nothing. */
    public static void refuse(boolean refusing) {
        sRefusing = refusing;
    }

    /** True once a route with this uid was refused. */
    public static boolean refused(String uid) {
        return REFUSED.contains(uid);
    }

    /** Keeps a posted route by its uid (a route sent again replaces itself); 400 if it is no route. */
    private static void collectRoute(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubBackend.respond(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String uid;
        try {
            Element route = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            uid = "route".equals(route.getTagName()) ? route.getAttribute("uid") : "";
        } catch (Exception e) {
            uid = "";
        }
        if (uid.isEmpty()) {
            StubBackend.respond(exchange, 400, "text/plain", "not a route".getBytes(StandardCharsets.UTF_8));
        } else if (sRefusing) {
            REFUSED.add(uid);
            StubBackend.respond(exchange, 503, "text/plain", new byte[0]);
        } else {
            ROUTES.put(uid, new String(body, StandardCharsets.UTF_8));
            StubBackend.respond(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static synchronized byte[] download() {
        if (sDownload == null) {
            sDownload = new byte[DOWNLOAD_SIZE];
            new Random(3000).nextBytes(sDownload);
        }
        return sDownload;
    }
}
