// Stand-in for the MIB backend, a small HTTP server on 127.0.0.1. It serves the log server
// endpoint that the SDK's remote log worker posts to: it checks the ingestion key, the query and
// each log line, and keeps the lines it takes so that they can be read back. It
// also serves the SDK's environment (get-env, per app token), the user initialization (app_init,
// authorized by the user's JWT or by the app's client credentials), where it plays the service
// provider that asks the InBlue platform replacement for the phone's TA deployment and for the
// user's keys, and the user's keys (keys). One handler per path.
package stubs.mib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.platform.PlatformServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MibBackend {

    private final HttpServer server;
    private final String ingestionKey;
    private final List<JSONObject> logLines = new ArrayList<>();

    /** SecureCore rights the keys are issued with: start, trunk, driver door, other doors, remote diagnostic. */
    private static final int KEY_RIGHTS = 0xF8;
    private final PlatformServer platform;
    private final byte[] jwtSecret = new byte[32];
    /** Per app token: spCode, appPushName, platformId, clientId, clientSecret. */
    private final Map<String, String[]> apps = new HashMap<>();
    /** Per user: the InBlue app installation id of their phone, once initialized. */
    private final Map<String, String> installations = new HashMap<>();
    /** Per user: their keys, each {id, vehicle, cidpu, start, end} (dates in seconds). */
    private final Map<String, List<String[]>> keys = new HashMap<>();
    private final Map<String, JSONObject> traceIds = new HashMap<>();
    /** Per app installation id: the platform token of its TA deployment. */
    private final Map<String, String> deployments = new HashMap<>();

    /**
     * @param ingestionKey the key the log server takes lines under
     * @param platform the InBlue platform replacement the backend asks for deployments and keys
     */
    public MibBackend(String ingestionKey, PlatformServer platform) throws IOException {
        this.ingestionKey = ingestionKey;
        this.platform = platform;
        new SecureRandom().nextBytes(jwtSecret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logs/ingest", this::ingest);
        server.createContext("/api/get-env", this::getEnv);
        server.createContext("/api/app_init", this::appInit);
        server.createContext("/api/keys/", this::keys);
        server.start();
    }

    /**
     * An app of the MIB team: its token's get-env answers these values, and client credentials
     * made for it.
     */
    public synchronized void registerApp(String appToken, String spCode, String appPushName, String platformId) {
        apps.put(appToken, new String[]{spCode, appPushName, platformId, UUID.randomUUID().toString(), UUID.randomUUID().toString()});
    }

    /** A JWT (HS256) the app's login gives its user: subject userId, valid for ttlSeconds. */
    public String issueJwt(String userId, long ttlSeconds) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new JSONObject().put("sub", userId).put("exp", System.currentTimeMillis() / 1000 + ttlSeconds)
                .toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b64.encodeToString(hmac(unsigned));
    }

    /**
     * Grants the user a key for a vehicle known to the platform (dates in seconds since the
     * epoch); once the user's phone is initialized, the platform issues it to that phone.
     */
    public synchronized String grantKey(String userId, String vehicleId, String cidpuHex, long start, long end) throws Exception {
        String[] key = {UUID.randomUUID().toString(), vehicleId, cidpuHex.toUpperCase(), String.valueOf(start), String.valueOf(end)};
        keys.computeIfAbsent(userId, k -> new ArrayList<>()).add(key);
        if (installations.containsKey(userId)) {
            issue(installations.get(userId), key);
        }
        return key[0];
    }

    /** The InBlue app installation id of the user's phone, null before its app_init. */
    public synchronized String installationOf(String userId) {
        return installations.get(userId);
    }

    /** The MIB trace ids of the user's last app_init that had them, or null. */
    public synchronized JSONObject traceIdsOf(String userId) {
        return traceIds.get(userId);
    }

    private void issue(String installationId, String[] key) throws Exception {
        long end = Long.parseLong(key[4]);
        platform.issueKey(installationId, key[2], Long.parseLong(key[3]), end, end, KEY_RIGHTS);
    }

    /**
     * GET with "Authorization: Bearer <app token>": the app's environment
     * {platformId, spCode, appPushName, clientId, clientSecret, envUrl}; 401 for an unknown token.
     */
    private void getEnv(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String[] app;
        synchronized (this) {
            app = authorization.startsWith("Bearer ") ? apps.get(authorization.substring(7)) : null;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"GET only\"}");
        } else if (app == null) {
            reply(exchange, 401, "{\"error\":\"unknown app token\"}");
        } else {
            reply(exchange, 200, new JSONObject(Map.of("spCode", app[0], "appPushName", app[1], "platformId", app[2],
                    "clientId", app[3], "clientSecret", app[4], "envUrl", url(""))).toString());
        }
    }

    /**
     * POST {keyUser, identificationData[, mibTraceIds]} authorized by the body's "token", a JWT of
     * this backend for keyUser, or else by the client_id/client_secret headers of a registered app:
     * asks the platform for a TA deployment to a phone (app installation) it has not seen, issues
     * the user's keys to the user's new phone and answers {"sdkData":{"token": <platform token>}}.
     * 401 unauthorized, 400 for a missing part.
     */
    private void appInit(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String answer;
        int status = 200;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = body.getString("keyUser");
            if (body.has("token") ? !validJwt(body.getString("token"), user) : !knownClient(exchange)) {
                status = 401;
                answer = "{\"error\":\"unauthorized\"}";
            } else {
                JSONObject identification = body.getJSONObject("identificationData");
                String installation = identification.getString("appInstallationId");
                String platformToken;
                synchronized (this) {
                    platformToken = deployments.get(installation);
                    if (platformToken == null) {
                        platformToken = platform.requestDeployment(identification.toString(), false);
                        deployments.put(installation, platformToken);
                    }
                    if (!installation.equals(installations.put(user, installation))) {
                        for (String[] key : keys.getOrDefault(user, List.of())) {
                            issue(installation, key);
                        }
                    }
                    if (body.has("mibTraceIds")) {
                        traceIds.put(user, body.getJSONObject("mibTraceIds"));
                    }
                }
                answer = new JSONObject().put("sdkData", new JSONObject().put("token", platformToken)).toString();
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject(Map.of("error", String.valueOf(e.getMessage()))).toString();
        }
        reply(exchange, status, answer);
    }

    /**
     * GET /api/keys/<user>[?vin=<vehicle>] with a registered app's client credentials: the user's
     * keys [{id, vehicle, cidpu, startDate, endDate, status}], dates yyyy-MM-dd'T'HH:mm:ss.S UTC.
     */
    private void keys(HttpExchange exchange) throws IOException {
        String user = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/api/keys/".length()), StandardCharsets.UTF_8);
        String vin = query(exchange).get("vin");
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"GET only\"}");
        } else if (!knownClient(exchange)) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONArray answer = new JSONArray();
            synchronized (this) {
                for (String[] key : keys.getOrDefault(user, List.of())) {
                    if (vin == null || vin.equals(key[1])) {
                        answer.put(new JSONObject(Map.of("id", key[0], "vehicle", key[1], "cidpu", key[2], "status", "active",
                                "startDate", format.format(new Date(Long.parseLong(key[3]) * 1000)),
                                "endDate", format.format(new Date(Long.parseLong(key[4]) * 1000)))));
                    }
                }
            }
            reply(exchange, 200, answer.toString());
        }
    }

    private synchronized boolean knownClient(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("client_id");
        String secret = exchange.getRequestHeaders().getFirst("client_secret");
        for (String[] app : apps.values()) {
            if (app[3].equals(id) && app[4].equals(secret)) {
                return true;
            }
        }
        return false;
    }

    /** Signed by this backend, for that subject, not expired. */
    private boolean validJwt(String jwt, String user) throws Exception {
        String[] part = jwt.split("\\.");
        if (part.length != 3 || !MessageDigest.isEqual(hmac(part[0] + "." + part[1]), Base64.getUrlDecoder().decode(part[2]))) {
            return false;
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(part[1]), StandardCharsets.UTF_8));
        return Objects.equals(user, claims.optString("sub")) && claims.getLong("exp") > System.currentTimeMillis() / 1000;
    }

    private byte[] hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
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
