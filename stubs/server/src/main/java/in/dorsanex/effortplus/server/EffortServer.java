/*
 * Stand-in for the company's server (stubs/server; not part of the app's build, a test source
 * root): a small HTTP server on this machine that answers every path the app calls from the
 * records in its data file (company.json beside this package) and what the app sends it, kept in
 * memory. Tests start it in-process on a free port; main() runs it on its own.
 */
package in.dorsanex.effortplus.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP side of the stand-in: binds to 127.0.0.1, splits each request into path segments,
 * query parameters and body, and hands it to the {@link ServerStore} that holds the records.
 */
public final class EffortServer {

    /** The data file on the classpath, used when no other is given. */
    public static final String DEFAULT_DATA = "/in/dorsanex/effortplus/server/company.json";

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final ServerStore store;

    private EffortServer(HttpServer httpServer, ServerStore store) {
        this.httpServer = httpServer;
        this.store = store;
        this.executor = Executors.newFixedThreadPool(4);
        httpServer.createContext("/", this::handle);
        httpServer.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1 with the default data file; port 0 picks a free port. */
    public static EffortServer start(int port) throws IOException {
        try (InputStream in = EffortServer.class.getResourceAsStream(DEFAULT_DATA)) {
            if (in == null) {
                throw new IOException("data file " + DEFAULT_DATA + " not on the classpath");
            }
            return start(port, in);
        }
    }

    /** Starts a server on 127.0.0.1 with the records read from data (a company.json). */
    public static EffortServer start(int port, InputStream data) throws IOException {
        ServerStore store;
        try {
            store = new ServerStore(new JSONObject(readAll(data)));
        } catch (JSONException e) {
            throw new IOException("data file is not valid: " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        EffortServer server = new EffortServer(http, store);
        http.start();
        return server;
    }

    /**
     * Runs the server until the process ends. Arguments: [port (default 8080)] [data file (default
     * the company.json on the classpath)].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        EffortServer server;
        if (args.length > 1) {
            try (InputStream in = new FileInputStream(args[1])) {
                server = start(port, in);
            }
        } else {
            server = start(port);
        }
        System.out.println("Company server stand-in listening on " + server.getBaseUrl());
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /** The URL the app's server_base_url should hold, e.g. http://127.0.0.1:8080/ . */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The records, for tests that look at what the app sent. */
    public ServerStore getStore() {
        return store;
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        ServerStore.Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBytes(exchange.getRequestBody());
            reply = store.answer(exchange.getRequestMethod(), path, params, body);
        } catch (JSONException e) {
            reply = ServerStore.Reply.text(400, "Bad Request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = ServerStore.Reply.text(500, "Internal Server Error: " + e);
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
