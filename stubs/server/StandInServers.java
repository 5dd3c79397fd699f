// Stand-ins for the app's two servers (weather service and report server) in one local HTTP server;
// the app reaches it through the JVM's http proxy setting, so requests arrive with absolute URLs.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServers {
    static final String TEXT = "text/plain; charset=utf-8";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StandInServers(HttpServer server) {
        this.server = server;
    }

    public static StandInServers start(int port) throws IOException {
        StandInServers servers = new StandInServers(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        servers.server.createContext("/index.php", exact(new WeatherService()));
        servers.server.createContext("/zecke.php", exact(new ReportServer()));
        servers.server.setExecutor(servers.executor);
        servers.server.start();
        return servers;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    // Contexts match by prefix; only the exact path reaches the handler.
    private static HttpHandler exact(HttpHandler handler) {
        return ex -> {
            if (ex.getHttpContext().getPath().equals(ex.getRequestURI().getPath())) {
                handler.handle(ex);
            } else {
                send(ex, 404, TEXT, "not found\n");
            }
        };
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(eq < 0 ? pair : pair.substring(0, eq), value);
        }
        return params;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
