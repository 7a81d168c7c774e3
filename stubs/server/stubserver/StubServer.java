/*
 * Stand-in for the servers that the app and its SDK call (api.example, api-dev.example,
 * api.geofence.example, l.cloudservice.example, q.reports.example, config.example, the geocoder
 * on maps.google.com and the comet socket). It runs on this machine: the JVM setting
 * jdk.net.hosts.file (pom.xml, surefire's argLine) points those host names at it, and the https
 * side uses the stand-in certificate that the same setting makes the JVM trust.
 * Each area of the code registers the calls it makes in register() below; the answers come from
 * the files in stubs/server/data and from what the server was sent, which it keeps in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One call that the server answers. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    /** What a call sent: method, path, query and form parameters, body. */
    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> params = new LinkedHashMap<>();
        final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(exchange.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String param(String name) {
            return params.get(name);
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** What the server answers. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        private Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=UTF-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }

        public static Reply status(int status) {
            return new Reply(status, "text/plain", new byte[0]);
        }
    }

    private static StubServer running;

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final List<Runnable> stoppers = new ArrayList<>();
    public final InetAddress address;

    private StubServer() throws IOException {
        address = InetAddress.getByName("api.example");
    }

    public static synchronized void start() throws Exception {
        running = new StubServer();
        try {
            running.listen();
            register(running);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        for (Runnable stopper : running.stoppers) stopper.run();
        running = null;
    }

    /** Each area's calls. */
    private static void register(StubServer server) throws Exception {
        // util and net
        NetRoutes.register(server);

        // engine and mobilelocus
        EngineRoutes.register(server);

        // app
        AppRoutes.register(server);

        // analytics
        AnalyticsRoutes.register(server);

        // geofence
        GeofenceRoutes.register(server);

        // push and comet
        PushRoutes.register(server);

        // ble
        BleRoutes.register(server);
    }

    /** Answers the calls to path, and to any path below it that has no route of its own. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Something to close when the server stops (another socket server, a thread). */
    public void onStop(Runnable stopper) {
        stoppers.add(stopper);
    }

    /** The text of a file of stubs/server/data. */
    public static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/server/data", name)), StandardCharsets.UTF_8);
    }

    /** The URL under which this server answers path (for replies that name a download). */
    public static String url(String path) {
        return "http://api.example" + path;
    }

    private void listen() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            stoppers.add(() -> server.stop(0));
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            Route route = find(request.path);
            reply = route == null ? Reply.status(404) : route.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Route find(String path) {
        for (String p = path.replaceAll("/+$", ""); !p.isEmpty(); p = p.substring(0, p.lastIndexOf('/'))) {
            Route route = routes.get(p);
            if (route != null) return route;
        }
        return null;
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on " + running.address.getHostAddress() + ", ports 80 and 443");
        Thread.currentThread().join();
    }
}
