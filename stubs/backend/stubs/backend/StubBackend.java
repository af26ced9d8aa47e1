// Stub backend: stands in, on ports 80 (HTTP) and 443 (HTTPS) of the loopback, for the hosts the code
// talks to (mcccollect.coverage.example, speedtest.carrier.example, survey-collect.example), which
// stubs/hosts points at this machine. Its certificate is in stubs/stub.p12.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One registry of handlers by path, served alike on both ports and for every host name. Endpoints
 * register themselves with {@link #handle}; a path that nothing handles answers 404.
 */
public final class StubBackend {
    private static final char[] STORE_PASSWORD = "stubstub".toCharArray();
    private static final Map<String, HttpHandler> HANDLERS = new ConcurrentHashMap<>();

    private static HttpServer sHttp;
    private static HttpsServer sHttps;
    private static ExecutorService sExecutor;
    private static volatile HttpHandler sDispatcher;

    static {
        handle("/stub/ping", exchange -> respond(exchange, 200, "text/plain",
                "ok".getBytes(StandardCharsets.UTF_8)));
        RegistrationEndpoints.register();
        RemoteSettingsEndpoints.register();
        EventCollectionEndpoints.register();
        TileEndpoints.register();
        QuestionnaireEndpoints.register();
        SpeedTestEndpoints.register();
        ProblemMessageEndpoints.register();
        RouteEndpoints.register();
    }

    private StubBackend() {
    }

    /**
     * Serves requests for the path with the handler. A path ending in "/" also serves every path
     * under it; the longest such prefix wins, and an exact path wins over any prefix.
     */
    public static void handle(String path, HttpHandler handler) {
        HANDLERS.put(path, handler);
    }

    /** Sends the status and body, and ends the exchange. */
    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Starts both ports, unless already started, and serves them from this copy's handlers.
     * Robolectric loads this class again in each sandbox: the copy in the system class loader holds
     * the ports, and serves them through the copy that started last, so a test and the handlers it
     * reaches share one registry.
     */
    public static synchronized void start() {
        try {
            Class<?> holder = Class.forName(StubBackend.class.getName(), true, ClassLoader.getSystemClassLoader());
            holder.getMethod("serve", HttpHandler.class).invoke(null, (HttpHandler) StubBackend::dispatch);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stub backend did not start", e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Opens both ports, unless open, and hands their requests to the dispatcher; called by {@link #start}. */
    public static synchronized void serve(HttpHandler dispatcher) throws IOException, GeneralSecurityException {
        sDispatcher = dispatcher;
        if (sHttp != null) {
            return;
        }
        SSLContext ssl = serverContext();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        sExecutor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-backend");
            thread.setDaemon(true);
            return thread;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", exchange -> sDispatcher.handle(exchange));
            server.setExecutor(sExecutor);
            server.start();
        }
        sHttp = http;
        sHttps = https;
    }

    /** A TLS context that serves the stub's certificate (stubs/stub.p12, the store the code trusts). */
    static SSLContext serverContext() throws IOException, GeneralSecurityException {
        String storePath = System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storePath)) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    /** Stops both ports, if started. */
    public static synchronized void stop() {
        try {
            Class.forName(StubBackend.class.getName(), true, ClassLoader.getSystemClassLoader())
                    .getMethod("close").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes both ports, if open; called by {@link #stop}. */
    public static synchronized void close() {
        if (sHttp == null) {
            return;
        }
        sHttp.stop(0);
        sHttps.stop(0);
        sExecutor.shutdownNow();
        sHttp = null;
        sHttps = null;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        HttpHandler handler = HANDLERS.get(path);
        if (handler == null) {
            String prefix = "";
            for (String key : HANDLERS.keySet()) {
                if (key.endsWith("/") && path.startsWith(key) && key.length() > prefix.length()) {
                    prefix = key;
                }
            }
            handler = HANDLERS.get(prefix);
        }
        try {
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                handler.handle(exchange);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("stub backend: " + exchange.getRequestMethod() + " " + path + " failed");
            e.printStackTrace();
            if (exchange.getResponseCode() == -1) {
                exchange.sendResponseHeaders(500, -1);
            }
        } finally {
            exchange.close();
        }
    }
}
