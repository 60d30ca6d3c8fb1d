// Stand-in for the MIB backend, a small HTTP server on 127.0.0.1. For now it serves the log server
// endpoint that the SDK's remote log worker posts to: it checks the ingestion key, the query and
// each log line, and keeps the lines it takes so that they can be read back. One handler per path.
package stubs.mib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MibBackend {

    private final HttpServer server;
    private final String ingestionKey;
    private final List<JSONObject> logLines = new ArrayList<>();

    /**
     * @param ingestionKey the key the log server takes lines under
     */
    public MibBackend(String ingestionKey) throws IOException {
        this.ingestionKey = ingestionKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logs/ingest", this::ingest);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The log lines taken so far, oldest first.
     */
    public synchronized List<JSONObject> logLines() {
        return new ArrayList<>(logLines);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * POST ?hostname=..&tags=.. with the key in the "apikey" header and the body
     * {"lines":[{timestamp, level, app, tag, message[, meta]}]}: 200 and the lines kept, 401 for
     * another key, 400 for a batch that misses a part.
     */
    private void ingest(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"POST only\"}");
        } else if (!ingestionKey.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
            reply(exchange, 401, "{\"error\":\"unknown ingestion key\"}");
        } else if (query.getOrDefault("hostname", "").isEmpty() || query.getOrDefault("tags", "").isEmpty()) {
            reply(exchange, 400, "{\"error\":\"hostname and tags are required\"}");
        } else {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONArray lines = new JSONObject(body).getJSONArray("lines");
                List<JSONObject> taken = new ArrayList<>();
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.getJSONObject(i);
                    line.getLong("timestamp");
                    for (String field : new String[]{"level", "app", "tag", "message"})
                        if (line.getString(field).isEmpty())
                            throw new JSONException("empty " + field);
                    taken.add(line);
                }
                synchronized (this) {
                    logLines.addAll(taken);
                }
                reply(exchange, 200, "{\"status\":\"ok\",\"lines\":" + taken.size() + "}");
            } catch (JSONException e) {
                reply(exchange, 400, new JSONObject(Map.of("error", String.valueOf(e.getMessage()))).toString());
            }
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
