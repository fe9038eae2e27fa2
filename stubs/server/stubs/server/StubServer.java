/*
 * Stand-in for the game platform's HTTPS API server, for the tests and the example only.
 * It listens on port 443 where stubs/hosts maps every API host of the code on this machine (the JVM
 * reads it through -Djdk.net.hosts.file), with the self-signed keystore the build makes, and answers
 * each path the SDK calls with the JSON fields the SDK reads, built from the request's own parameters.
 * The routes of each area live in the *Routes classes beside this one.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One request as the route sees it: query and form parameters merged. */
    public static final class Call {
        public final String host, path, method;
        public final Map<String, String> params;
        public final byte[] body;

        Call(String host, String path, String method, Map<String, String> params, byte[] body) {
            this.host = host;
            this.path = path;
            this.method = method;
            this.params = params;
            this.body = body;
        }

        public String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }
    }

    /** Answers a call with a body (usually an envelope from ok/fail), or null for HTTP 404. */
    public interface Route {
        String answer(Call call) throws Exception;
    }

    /** Thrown by a route to answer with this HTTP status (the body names it), or with raw bytes (an image). */
    public static final class Status extends Exception {
        final int code;
        final byte[] body;

        public Status(int code) {
            this(code, ("HTTP " + code).getBytes(StandardCharsets.UTF_8));
        }

        public Status(int code, byte[] body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    /** Answers every call with an empty success (code 200, no result). */
    public static final Route OK = new Route() {
        @Override
        public String answer(Call call) {
            return ok(null);
        }
    };

    /** Switches the routes read; their defaults are set by the routes, a test may change them. */
    public static final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<String, Object>());
    /** Every call served, in order, so a test can see what the SDK sent. */
    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    /** Files served as they are by path, e.g. an upgrade's apk or patch; a HEAD gets their length. */
    public static final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());

    private static final Map<String, Route> routes = new HashMap<>();
    private static HttpsServer server;

    private StubServer() {
    }

    /** Registers a route for a path ("/openapiv2/conf.html"), or for "host/path" where hosts differ. */
    public static void route(String path, Route route) {
        routes.put(path, route);
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        settings.clear();
        InitRoutes.register();
        AccountRoutes.register();
        PayRoutes.register();
        AgaRoutes.register();
        CenterRoutes.register();
        VideoRoutes.register();
        ServiceRoutes.register();
        // Where stubs/hosts points the API hosts (127.0.0.1; a run beside another may give its own
        // hosts file with another loopback address through -Dstub.hosts).
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
        server.start();
    }

    public static boolean flag(String name) {
        Object v = settings.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && !"0".equals(String.valueOf(v));
    }

    public static String ok(Object result) {
        return envelope(200, "success", result);
    }

    public static String fail(int code, String message) {
        return envelope(code, message, null);
    }

    public static String envelope(int code, String message, Object result) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code).put("message", message);
            if (result != null) {
                json.put("result", result);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** Builds a JSONObject from name/value pairs, for short route bodies. */
    public static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static void serve(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = read(exchange.getRequestBody());
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.contains("x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), params);
            }
            Call call = new Call(host, path, exchange.getRequestMethod(), params, body);
            calls.add(call);
            Route route = routes.get(host + path);
            if (route == null) {
                route = routes.get(path);
            }
            byte[] file = files.get(path);
            String answer = route == null || file != null ? null : route.answer(call);
            byte[] out = file != null ? file : answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "application/json; charset=utf-8");
            if (file != null && "HEAD".equals(call.method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length));
            }
            int status = answer == null && file == null ? 404 : 200;
            exchange.sendResponseHeaders(status, "HEAD".equals(call.method) ? -1 : out.length);
            if (!"HEAD".equals(call.method)) {
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        } catch (Throwable e) {
            try {
                if (e instanceof Status) {
                    byte[] out = ((Status) e).body;
                    exchange.sendResponseHeaders(((Status) e).code, out.length);
                    exchange.getResponseBody().write(out);
                    return;
                }
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void parse(String query, Map<String, String> into) throws Exception {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
