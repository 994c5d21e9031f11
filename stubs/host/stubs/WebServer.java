package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the provider's web servers, on loopback. appversionj.jsp?id=N is the update
 * server, answering from its own data: the app's current version and its sign-in URL on this
 * server, as &lt;p&gt; items; an id it does not know gets an empty answer. auth.jsp is the sign-in
 * server, which checks a purchased PIN and its expiry date: this stand-in always refuses, with a
 * one-item answer.
 */
public class WebServer implements AutoCloseable {
    public static final String REFUSAL = "This PIN is not valid or has expired.";

    /** App id to its current version and the path of its sign-in URL. */
    public final Map<String, String[]> apps = new HashMap<>(Map.of("43", new String[]{"380103205", "/signin/auth.jsp"}));
    /** The requests, in order, each as its path, a space and its body. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public WebServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer = "";
        if (path.endsWith("/appversionj.jsp")) {
            String query = exchange.getRequestURI().getQuery();
            String[] app = apps.get(query == null ? "" : query.replace("id=", ""));
            if (app != null) answer = "<p>" + app[0] + "</p><p>" + url(app[1]) + "</p>";
        } else if (path.endsWith("/auth.jsp")) {
            answer = "<p>" + REFUSAL + "</p>";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(path.endsWith(".jsp") ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
