// Stand-in for the InBlue platform server (the REST service behind app.api.PlatformApi): an HTTP
// server on 127.0.0.1 that deploys the TA (registration, consent, deployment acknowledgement),
// keeps each installation's TA-operation FIFO, issues virtual keys for the vehicles it knows,
// checks the INBLUE-HMAC-SHA256 request signatures, answers time-sync requests, stores remote
// diagnostics, and pushes to the phone through the FCM stand-in (FirebaseMessaging.deliver).
package stubs.platform;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The platform's formats are SecureCore's (its top comment block): the TA operations are DGI
 * records, K_vk = HMAC(MK, cidpu || D), and a signed request carries
 * "INBLUE-HMAC-SHA256 Credential=accessId/yyyyMMdd/smartphone/request, SignedHeaders=..,
 * Signature=hex(HMAC(HMAC(S, yyyyMMdd), stringToSign))", S being the signing secret issued to
 * that installation. Errors are JSON {"code", "message", "date"}.
 * <p>
 * The service provider's side is {@link #requestDeployment}; a test registers vehicles with
 * {@link #addVehicle} and grants keys with {@link #issueKey}.
 */
public class PlatformServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PIN_TRIES = 3;
    private static final int PUK_TRIES = 10;

    private final HttpServer server;
    private final Map<String, byte[]> vehicles = new HashMap<>();
    private final Map<String, Installation> installations = new HashMap<>();

    /** One app installation: its deployment, TA credentials, keys and TA-operation FIFO. */
    private static class Installation {
        String appInstallationId;
        String pushToken;
        String platformToken;
        boolean consentByPush;
        String consent;
        String teeId;
        String accessId;
        byte[] secret;
        String puk;
        final Map<String, byte[]> diversifiers = new HashMap<>();
        final Deque<String[]> fifo = new ArrayDeque<>();
        final List<String> diagnostics = new ArrayList<>();
    }

    private static class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to point the client at (SecurePlatformManager.BASE_URL_PROPERTY). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A vehicle whose keys this platform issues: its cidpu (hex) and master key MK. */
    public synchronized void addVehicle(String cidpuHex, byte[] mk) {
        vehicles.put(cidpuHex.toUpperCase(Locale.ROOT), mk.clone());
    }

    /**
     * A service provider asks for a TA deployment with the phone's identification data (the SDK's
     * getIdentificationData JSON). Returns the platform token the app hands to the SDK; with
     * byPush the platform instead pushes it to the phone, and later the consent too.
     */
    public String requestDeployment(String identificationData, boolean byPush) {
        JsonObject data = JsonParser.parseString(identificationData).getAsJsonObject();
        Installation installation = new Installation();
        installation.appInstallationId = data.get("appInstallationId").getAsString();
        installation.pushToken = data.has("token") ? data.get("token").getAsString() : null;
        installation.platformToken = UUID.randomUUID().toString();
        installation.consentByPush = byPush;
        synchronized (this) {
            installations.put(installation.appInstallationId, installation);
        }
        if (byPush) {
            push(installation, "ta_deployment_request", "platform_token", installation.platformToken);
        }
        return installation.platformToken;
    }

    /**
     * Grants the installation a virtual key for a known vehicle (dates in seconds since the
     * epoch, rights as in SecureCore): a VIRTUAL_KEY TA operation joins its FIFO.
     */
    public synchronized void issueKey(String appInstallationId, String cidpuHex, long start, long end, long tsr, int rights) throws Exception {
        Installation installation = installations.get(appInstallationId);
        byte[] cidpu = hex(cidpuHex);
        byte[] d = random(16);
        byte[] kvk = hmac(vehicles.get(cidpuHex.toUpperCase(Locale.ROOT)), concat(cidpu, d));
        ByteBuffer record = ByteBuffer.allocate(93).put(cidpu).putInt((int) tsr).putInt((int) start).putInt((int) end)
                .put((byte) rights).put(d).put(kvk);
        installation.diversifiers.put(hex(cidpu), d);
        installation.fifo.addLast(operation(dgi(0x0101, record.array())));
    }

    /** Pushes "TA operations pending" to the installation's phone. */
    public void notifyOperations(String appInstallationId) {
        Installation installation;
        synchronized (this) {
            installation = installations.get(appInstallationId);
        }
        push(installation, "ta_operation_available");
    }

    /** The PUK issued to the installation's TA (as its owner would receive it). */
    public synchronized String getPuk(String appInstallationId) {
        return installations.get(appInstallationId).puk;
    }

    /** The remote diagnostics (JSON) uploaded by the installation. */
    public synchronized List<String> getDiagnostics(String appInstallationId) {
        return new ArrayList<>(installations.get(appInstallationId).diagnostics);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<Runnable> pushes = new ArrayList<>();
        int status = 200;
        JsonObject reply;
        try {
            synchronized (this) {
                reply = serve(exchange, body, body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(), pushes);
            }
        } catch (Exception e) {
            status = e instanceof ApiError ? ((ApiError) e).status : 400;
            reply = new JsonObject();
            reply.addProperty("code", e instanceof ApiError ? ((ApiError) e).code : "BAD_REQUEST");
            reply.addProperty("message", e instanceof ApiError ? e.getMessage() : String.valueOf(e));
            reply.addProperty("date", Instant.now().toString());
        }
        if (reply == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        }
        exchange.close();
        for (Runnable push : pushes) {
            push.run();
        }
    }

    /** Serves one request; null answers 204 (no content). Pushes are sent after the answer. */
    private JsonObject serve(HttpExchange exchange, String body, JsonObject in, List<Runnable> pushes) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] part = path.split("/");
        JsonObject out = new JsonObject();
        if (method.equals("POST") && path.equals("/v1/apps/provideGtoData")) {
            Installation installation = byPlatformToken(in);
            installation.teeId = in.get("teeId").getAsString();
            installation.consent = "consent-" + hex(random(8));
            out.addProperty("token", installation.platformToken);
            if (installation.consentByPush) {
                pushes.add(() -> push(installation, "ta_deployment_authorization", "platform_token", installation.platformToken,
                        "ta_consent", installation.consent));
            } else {
                out.addProperty("taConsent", installation.consent);
            }
            return out;
        } else if (method.equals("POST") && path.equals("/v2/apps/finalizeDeployment")) {
            Installation installation = byPlatformToken(in);
            if (installation.consent == null) {
                throw new ApiError(409, "NOT_REGISTERED", "No consent was given to this deployment");
            }
            if ("0".equals(in.get("taDeploymentCode").getAsString()) && installation.accessId == null) {
                personalize(installation);
            }
            return head(exchange, installation);
        } else if (method.equals("GET") && path.equals("/v1/taOperations/fifo")) {
            return head(exchange, signed(exchange, body, query(exchange).get("appInstallationId")));
        } else if (method.equals("PATCH") && part.length == 4 && part[2].equals("taOperations")) {
            Installation installation = signed(exchange, body, null);
            String[] operation = installation.fifo.peekFirst();
            if (operation == null || !operation[0].equals(part[3])) {
                throw new ApiError(404, "NOT_FOUND", "Unknown TA operation");
            }
            if (!operation[2].equals(exchange.getRequestHeaders().getFirst("If-Match"))) {
                throw new ApiError(412, "PRECONDITION_FAILED", "Resource not up-to-date");
            }
            installation.fifo.removeFirst();
            out.addProperty("hasNext", !installation.fifo.isEmpty());
            return out;
        } else if (method.equals("GET") && path.matches("/v1/apps/[^/]+/newConsent")) {
            Installation installation = signed(exchange, body, part[3]);
            installation.consent = "consent-" + hex(random(8));
            JsonObject sdkData = new JsonObject();
            sdkData.addProperty("taConsent", installation.consent);
            out.add("sdkData", sdkData);
            return out;
        } else if (method.equals("POST") && path.matches("/v1/apps/[^/]+/finalizeUpdate")) {
            return head(exchange, signed(exchange, body, part[3]));
        } else if (method.equals("POST") && path.matches("/v1/apps/remoteDiag/[^/]+")) {
            signed(exchange, body, part[4]).diagnostics.add(body);
            return null;
        } else if (method.equals("POST") && path.equals("/v1/ecus/synchronize")) {
            Installation installation = signed(exchange, body, in.get("appInstallationId").getAsString());
            byte[] request = hex(in.get("ssync").getAsString());
            byte[] cidpu = Arrays.copyOf(request, 32);
            byte[] q = Arrays.copyOfRange(request, 32, 48);
            byte[] d = installation.diversifiers.get(hex(cidpu));
            byte[] mk = vehicles.get(hex(cidpu));
            if (request.length != 64 || d == null || mk == null) {
                throw new ApiError(404, "UNKNOWN_KEY", "No virtual key for this vehicle");
            }
            byte[] tag = Arrays.copyOf(hmac(hmac(mk, concat(cidpu, d)), q), 16);
            if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(request, 48, 64))) {
                throw new ApiError(400, "BAD_SYNC_REQUEST", "Invalid sync request");
            }
            byte[] time = ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)).array();
            out.addProperty("syncVal", hex(concat(time, new byte[12], Arrays.copyOf(hmac(mk, concat(q, time)), 16))));
            return out;
        }
        throw new ApiError(404, "NOT_FOUND", "No such endpoint: " + method + " " + path);
    }

    private Installation byPlatformToken(JsonObject in) throws ApiError {
        JsonElement token = in.get("token");
        for (Installation installation : installations.values()) {
            if (token != null && installation.platformToken.equals(token.getAsString())) {
                return installation;
            }
        }
        throw new ApiError(404, "UNKNOWN_TOKEN", "Unknown platform token");
    }

    /** The TA credentials, identity and PIN/PUK of a freshly deployed TA, as one TA operation. */
    private void personalize(Installation installation) throws Exception {
        installation.accessId = UUID.randomUUID().toString();
        installation.secret = random(32);
        installation.puk = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        byte[] pinPuk = concat(installation.puk.getBytes(StandardCharsets.US_ASCII), new byte[]{PIN_TRIES, PUK_TRIES});
        installation.fifo.addFirst(operation(dgi(0x0301, installation.accessId.getBytes(StandardCharsets.UTF_8))
                + dgi(0x0302, installation.secret) + dgi(0x0303, random(32)) + dgi(0x0201, pinPuk)));
    }

    /** A TA operation: id, DGI message and ETag (its version). */
    private static String[] operation(String dgiMessage) {
        return new String[]{UUID.randomUUID().toString(), dgiMessage, "\"" + hex(random(8)) + "\""};
    }

    /** The head of the FIFO with its ETag, or no content when it is empty. */
    private static JsonObject head(HttpExchange exchange, Installation installation) {
        String[] operation = installation.fifo.peekFirst();
        if (operation == null) {
            return null;
        }
        exchange.getResponseHeaders().set("ETag", operation[2]);
        JsonObject out = new JsonObject();
        out.addProperty("id", operation[0]);
        out.addProperty("dgiMessage", operation[1]);
        return out;
    }

    /**
     * Checks the request signature against the signing secret issued to the credential's
     * installation; with appInstallationId, the request must be about that installation.
     */
    private Installation signed(HttpExchange exchange, String body, String appInstallationId) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("X-Inblue-Date");
        Map<String, String> fields = new HashMap<>();
        if (authorization != null && authorization.startsWith("INBLUE-HMAC-SHA256 ")) {
            for (String field : authorization.substring(19).split(", ")) {
                String[] pair = field.split("=", 2);
                fields.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        String scope = fields.get("Credential");
        if (scope == null || date == null || date.length() < 8 || !scope.endsWith("/" + date.substring(0, 8) + "/smartphone/request")) {
            throw new ApiError(401, "UNAUTHORIZED", "Missing or malformed authorization");
        }
        Installation installation = null;
        for (Installation candidate : installations.values()) {
            if (scope.equals(candidate.accessId + "/" + date.substring(0, 8) + "/smartphone/request")) {
                installation = candidate;
            }
        }
        if (installation == null) {
            throw new ApiError(401, "UNKNOWN_CREDENTIAL", "Unknown credential");
        }
        List<String> signedHeaders = Arrays.asList(fields.get("SignedHeaders").split(";"));
        if (!signedHeaders.contains("accept")) {
            throw new ApiError(400, "BAD_REQUEST", "Signed header accept not present in the request");
        }
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(exchange.getRequestURI().getPath()).append('\n');
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : query(exchange).entrySet()) {
            query.append(query.length() > 0 ? "&" : "").append(uriEncode(parameter.getKey())).append('=').append(uriEncode(parameter.getValue()));
        }
        canonical.append(query).append('\n');
        for (String name : signedHeaders) {
            String value = exchange.getRequestHeaders().getFirst(name);
            canonical.append(name).append(':').append(value == null ? "" : value.trim().replaceAll(" +", " ")).append('\n');
        }
        canonical.append('\n').append(fields.get("SignedHeaders")).append('\n').append(sha256Hex(body));
        String stringToSign = "INBLUE-HMAC-SHA256\n" + date + "\n" + scope + "\n" + sha256Hex(canonical.toString());
        byte[] key = hmac(installation.secret, date.substring(0, 8).getBytes(StandardCharsets.UTF_8));
        String signature = hex(hmac(key, stringToSign.getBytes(StandardCharsets.UTF_8)));
        if (!signature.equalsIgnoreCase(fields.get("Signature"))) {
            throw new ApiError(401, "UNAUTHORIZED", "Invalid signature");
        }
        if (appInstallationId != null && !appInstallationId.equals(installation.appInstallationId)) {
            throw new ApiError(403, "FORBIDDEN", "Not this credential's installation");
        }
        return installation;
    }

    private static Map<String, String> query(HttpExchange exchange) throws Exception {
        Map<String, String> parameters = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String parameter : raw.split("&")) {
                String[] pair = parameter.split("=", 2);
                parameters.putIfAbsent(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        return parameters;
    }

    /** Percent-encodes all but A-Z a-z 0-9 - _ . ~ (upper-case hex of the char code). */
    private static String uriEncode(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            boolean unreserved = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || "-_.~".indexOf(c) >= 0;
            out.append(unreserved ? String.valueOf(c) : String.format("%%%02X", (int) c));
        }
        return out.toString();
    }

    private static void push(Installation installation, String action, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        data.put("action_type", action);
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        FirebaseMessaging.deliver(installation.pushToken, data);
    }

    private static String dgi(int tag, byte[] value) {
        return hex(ByteBuffer.allocate(4 + value.length).putShort((short) tag).putShort((short) value.length).put(value).array());
    }

    private static byte[] hmac(byte[] key, byte[] message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message);
    }

    private static String sha256Hex(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
