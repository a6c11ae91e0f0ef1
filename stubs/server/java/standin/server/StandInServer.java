/*
 * Stand-in for the app's servers (they can't be had here): one HTTPS server on this machine that
 * answers for every API host the code calls (the build points those names here with a hosts file
 * and trusts the server's self-made certificate), keeps its data in memory and does the APIs'
 * work. NewerApi and OlderApi add the routes.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** One request, as a route sees it; groups are the route pattern's groups. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final String body;
        /** The body's bytes as received (for hosts whose clients don't send UTF-8). */
        public final byte[] bytes;
        public final Map<String, String> headers;
        public String[] groups;

        Request(String method, String host, String path, String query, byte[] bytes, Map<String, String> headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            this.bytes = bytes;
            this.headers = headers;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The token of an "Authorization: Bearer" header, or null. */
        public String bearer() {
            String authorization = header("Authorization");
            return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        }
    }

    public static final class Response {
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private static final class Entry {
        final String host;
        final String method;
        final Pattern path;
        final Route route;

        Entry(String host, String method, Pattern path, Route route) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.route = route;
        }
    }

    private static StandInServer running;

    private final List<Entry> entries = new ArrayList<Entry>();

    /**
     * Starts the one server of this JVM, once, where the hosts file's names reach it: port 443 of
     * a loopback address (127.0.0.1 unless -Dstandin.ip names another, so that two builds can run
     * side by side).
     */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer();
            NewerApi.register(server);
            OlderApi.register(server);
            server.listen(System.getProperty("standin.dir", "target/server"), System.getProperty("standin.ip", "127.0.0.1"),
                    Integer.getInteger("standin.port", 443));
            running = server;
        }
        return running;
    }

    /** Adds a route: host (null for any), method and a path pattern, matched whole. */
    public void route(String host, String method, String path, Route route) {
        entries.add(new Entry(host, method, Pattern.compile(path), route));
    }

    private void listen(String dir, String ip, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        String host = headers.containsKey("host") ? headers.get("host").replaceFirst(":\\d+$", "") : "";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Request request = new Request(exchange.getRequestMethod(), host, exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), body.toByteArray(), headers);
        Response response;
        try {
            response = dispatch(request);
        } catch (Exception e) {
            response = new Response(500, "{\"error\":\"" + e + "\"}");
        }
        byte[] out = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private synchronized Response dispatch(Request request) throws Exception {
        boolean pathKnown = false;
        for (Entry entry : entries) {
            Matcher matcher = entry.path.matcher(request.path);
            if ((entry.host == null || entry.host.equals(request.host)) && matcher.matches()) {
                pathKnown = true;
                if (entry.method.equals(request.method)) {
                    request.groups = new String[matcher.groupCount()];
                    for (int i = 0; i < request.groups.length; i++) {
                        request.groups[i] = matcher.group(i + 1);
                    }
                    return entry.route.handle(request);
                }
            }
        }
        return new Response(pathKnown ? 405 : 404, "{\"error\":\"" + request.method + " " + request.path + "\"}");
    }
}
