// Stand-in for the backend server that the SDK and the sample app call (health check, proof
// storage and verification, user sign-in, and the claim photo-capture API), started on loopback
// by runs and tests. It keeps everything in memory: what is posted is stored, answers come from it.
package app.rial.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final String DEMO_CLAIM_TOKEN = "demo-claim-2";
    public static final String PARTIAL_CLAIM_TOKEN = "demo-claim-3";
    private static final String JSON = "application/json";

    private final Set<String> apiKeys;
    private final Map<String, JSONObject> proofs = new HashMap<>();
    private final List<String> signedIn = new ArrayList<>();
    private final Map<String, Claim> claims = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    private static final class Claim {
        String claimNumber, claimantName, status = "pending", expiresAt = "2026-12-31T23:59:59Z";
        JSONArray requirements;
        final Map<Integer, Photo> photos = new TreeMap<>();
    }

    private static final class Photo {
        String id, contentType, filename;
        int requirementIndex, size;
        JSONObject metadata;
        long uploadedAt;
    }

    private static final class Part {
        String name, filename, contentType;
        byte[] data;
    }

    /** Thrown by handlers to answer with an error status and {"error": message}. */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    public BackendServer(Collection<String> apiKeys) {
        this.apiKeys = Set.copyOf(apiKeys);
        try {
            addClaim(DEMO_CLAIM_TOKEN, "CLM-2026-0042", "Jane Doe", new JSONArray()
                    .put(requirement("Front of vehicle", "Whole front, plate readable", true))
                    .put(requirement("Damage close-up", "Close-up of the damaged area", true)));
            addClaim(PARTIAL_CLAIM_TOKEN, "CLM-2026-0043", "John Roe", new JSONArray()
                    .put(requirement("Front of vehicle", "Whole front, plate readable", true))
                    .put(requirement("Rear of vehicle", "Whole rear, plate readable", true))
                    .put(requirement("Interior", "Dashboard and seats", false)));
            Photo seeded = new Photo();
            seeded.id = newId("photo_");
            seeded.requirementIndex = 0;
            seeded.metadata = new JSONObject();
            seeded.size = 0;
            seeded.contentType = "image/jpeg";
            seeded.filename = "front.jpg";
            seeded.uploadedAt = System.currentTimeMillis();
            claims.get(PARTIAL_CLAIM_TOKEN).photos.put(0, seeded);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject requirement(String title, String description, boolean required) throws Exception {
        return new JSONObject().put("title", title).put("description", description).put("required", required);
    }

    public String start() throws IOException { return start(0); }

    /** Starts on the given loopback port (0: a free one), e.g. again on the port of an earlier start. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public String baseUrl() { return baseUrl; }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public synchronized List<String> signedInTokens() { return List.copyOf(signedIn); }

    public synchronized int proofCount() { return proofs.size(); }

    public synchronized void addClaim(String token, String claimNumber, String claimantName, JSONArray requirements) {
        Claim claim = new Claim();
        claim.claimNumber = claimNumber;
        claim.claimantName = claimantName;
        claim.requirements = requirements;
        claims.put(token, claim);
    }

    public synchronized void clearPhotos(String token) {
        Claim claim = claims.get(token);
        if (claim != null) claim.photos.clear();
    }

    public synchronized List<JSONObject> photos(String token) {
        List<JSONObject> out = new ArrayList<>();
        Claim claim = claims.get(token);
        if (claim == null) return out;
        try {
            for (Photo p : claim.photos.values()) {
                out.add(new JSONObject().put("photoId", p.id).put("requirementIndex", p.requirementIndex)
                        .put("metadata", p.metadata).put("size", p.size)
                        .put("contentType", p.contentType).put("filename", p.filename));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            String method = ex.getRequestMethod();
            String[] seg = ex.getRequestURI().getPath().split("/");
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                body = route(ex, method, seg, in);
            }
        } catch (HttpError e) {
            status = e.status;
            body = error(e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error("Internal error: " + e);
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", JSON);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject route(HttpExchange ex, String method, String[] seg, byte[] in) throws Exception {
        String path = String.join("/", seg);
        if (path.equals("/health")) {
            requireMethod(method, "GET");
            if (ex.getRequestHeaders().getFirst("Authorization") != null) checkApiKey(ex);
            return new JSONObject().put("status", "ok").put("database", "connected")
                    .put("time", System.currentTimeMillis());
        }
        if (path.equals("/api/v1/proofs")) {
            requireMethod(method, "POST");
            checkApiKey(ex);
            return storeProof(in);
        }
        if (seg.length == 6 && path.startsWith("/api/v1/proofs/") && seg[5].equals("verify")) {
            requireMethod(method, "GET");
            checkApiKey(ex);
            return verifyProof(seg[4]);
        }
        if (path.equals("/api/v1/users/signin")) {
            requireMethod(method, "POST");
            String token = bearer(ex);
            if (token == null || token.isEmpty()) throw new HttpError(401, "Missing ID token");
            signedIn.add(token);
            return new JSONObject().put("status", "ok").put("signed_in", signedIn.size());
        }
        if (seg.length >= 3 && seg.length <= 4 && seg[0].isEmpty() && seg[1].equals("capture")) {
            if (seg.length == 3) {
                requireMethod(method, "GET");
                return describeClaim(claim(seg[2]));
            }
            if (seg[3].equals("photos")) {
                requireMethod(method, "POST");
                return uploadPhoto(claim(seg[2]), ex.getRequestHeaders().getFirst("Content-Type"), in);
            }
            if (seg[3].equals("complete")) {
                requireMethod(method, "POST");
                return complete(claim(seg[2]));
            }
        }
        throw new HttpError(404, "Not found");
    }

    private static void requireMethod(String actual, String expected) throws HttpError {
        if (!expected.equals(actual)) throw new HttpError(405, "Method not allowed");
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) return null;
        return auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
    }

    private void checkApiKey(HttpExchange ex) throws HttpError {
        String key = bearer(ex);
        if (key == null || key.length() < 10) throw new HttpError(401, "Invalid API key format");
        if (!apiKeys.contains(key)) throw new HttpError(401, "Invalid API key");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    // ---- proofs ----

    private JSONObject storeProof(byte[] in) throws Exception {
        JSONObject req;
        try {
            req = new JSONObject(new String(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new HttpError(400, "Invalid JSON body");
        }
        if (text(req, "commitment").isEmpty() || text(req, "signature").isEmpty()) {
            throw new HttpError(400, "commitment and signature are required");
        }
        String id = newId("proof_");
        proofs.put(id, req);
        return new JSONObject().put("proof_id", id).put("verification_url", baseUrl + "/verify/" + id)
                .put("status", "stored");
    }

    private JSONObject verifyProof(String id) throws Exception {
        JSONObject proof = proofs.get(id);
        if (proof == null) throw new HttpError(404, "Proof not found");
        Object pi = proof.opt("public_inputs");
        JSONObject inputs = pi instanceof JSONObject ? (JSONObject) pi : new JSONObject();
        boolean valid = text(proof, "commitment").matches("[0-9a-fA-F]{64}") && !text(proof, "signature").isEmpty();
        Object ts = inputs.opt("timestamp");
        long timestamp = ts instanceof Number ? ((Number) ts).longValue() : 0L;
        if (ts instanceof String) {
            try { timestamp = Long.parseLong((String) ts); } catch (NumberFormatException ignored) { }
        }
        return new JSONObject().put("valid", valid).put("timestamp", timestamp)
                .put("has_location", truthy(inputs.opt("has_location")))
                .put("has_attestation", truthy(inputs.opt("has_attestation")))
                .put("message", valid ? "Proof verified" : "Proof malformed").put("proof_id", id);
    }

    private static String text(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    private static boolean truthy(Object v) {
        return Boolean.TRUE.equals(v) || "true".equals(v);
    }

    // ---- claims ----

    private Claim claim(String token) throws HttpError {
        Claim claim = claims.get(token);
        if (claim == null) throw new HttpError(404, "Claim not found or link expired");
        return claim;
    }

    private static JSONObject describeClaim(Claim c) throws Exception {
        JSONArray photos = new JSONArray();
        for (Photo p : c.photos.values()) {
            photos.put(new JSONObject().put("requirementIndex", p.requirementIndex).put("uploadedAt", p.uploadedAt));
        }
        JSONObject request = new JSONObject().put("claimNumber", c.claimNumber).put("claimantName", c.claimantName)
                .put("status", c.status).put("expiresAt", c.expiresAt)
                .put("template", new JSONObject().put("requirements", c.requirements.toString()))
                .put("photos", photos);
        return new JSONObject().put("photoRequest", request);
    }

    private static JSONObject uploadPhoto(Claim c, String contentType, byte[] in) throws Exception {
        if ("completed".equals(c.status)) throw new HttpError(409, "Claim already completed");
        Map<String, Part> parts = parseMultipart(contentType, in);
        Part photo = parts.get("photo");
        if (photo == null || photo.data.length == 0) throw new HttpError(400, "photo is required");
        Part indexPart = parts.get("requirementIndex");
        if (indexPart == null) throw new HttpError(400, "requirementIndex is required");
        int index;
        try {
            index = Integer.parseInt(new String(indexPart.data, StandardCharsets.UTF_8).trim());
        } catch (RuntimeException e) {
            throw new HttpError(400, "requirementIndex must be an integer");
        }
        if (index < 0 || index >= c.requirements.length()) {
            throw new HttpError(400, "requirementIndex out of range");
        }
        JSONObject metadata = new JSONObject();
        Part metaPart = parts.get("metadata");
        if (metaPart != null) {
            try {
                metadata = new JSONObject(new String(metaPart.data, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new HttpError(400, "metadata must be a JSON object");
            }
        }
        Photo p = new Photo();
        p.id = newId("photo_");
        p.requirementIndex = index;
        p.metadata = metadata;
        p.size = photo.data.length;
        p.contentType = photo.contentType != null ? photo.contentType : "application/octet-stream";
        p.filename = photo.filename;
        p.uploadedAt = System.currentTimeMillis();
        c.photos.put(index, p);
        return new JSONObject().put("success", true).put("photoId", p.id).put("requirementIndex", index)
                .put("uploaded", c.photos.size());
    }

    private static JSONObject complete(Claim c) throws Exception {
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < c.requirements.length(); i++) {
            JSONObject r = (JSONObject) c.requirements.get(i);
            if (truthy(r.opt("required")) && !c.photos.containsKey(i)) missing.add(text(r, "title"));
        }
        if (!missing.isEmpty()) throw new HttpError(400, "Missing required photos: " + String.join(", ", missing));
        c.status = "completed";
        return new JSONObject().put("success", true).put("claimNumber", c.claimNumber)
                .put("photoCount", c.photos.size());
    }

    // ---- multipart/form-data ----

    private static Map<String, Part> parseMultipart(String contentType, byte[] body) throws HttpError {
        String boundary = null;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.toLowerCase().startsWith("boundary=")) boundary = unquote(p.substring(9));
            }
        }
        if (boundary == null || boundary.isEmpty()) throw new HttpError(400, "Expected multipart/form-data with a boundary");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] closing = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) throw new HttpError(400, "Malformed multipart body");
        pos += delimiter.length;
        while (true) {
            // After a delimiter: "--" ends the body, otherwise CRLF starts a part.
            if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') break;
            if (pos + 2 > body.length || body[pos] != '\r' || body[pos + 1] != '\n') {
                throw new HttpError(400, "Malformed multipart body");
            }
            int headersStart = pos + 2;
            int headersStop = indexOf(body, headerEnd, headersStart);
            if (headersStop < 0) throw new HttpError(400, "Malformed multipart part headers");
            int dataStart = headersStop + headerEnd.length;
            int dataEnd = indexOf(body, closing, dataStart);
            if (dataEnd < 0) throw new HttpError(400, "Unterminated multipart part");
            Part part = new Part();
            String headers = new String(body, headersStart, headersStop - headersStart, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-type")) part.contentType = value;
                if (name.equals("content-disposition")) {
                    part.name = dispositionParam(value, "name");
                    part.filename = dispositionParam(value, "filename");
                }
            }
            part.data = Arrays.copyOfRange(body, dataStart, dataEnd);
            if (part.name != null) parts.put(part.name, part);
            pos = dataEnd + closing.length;
        }
        return parts;
    }

    private static String dispositionParam(String disposition, String key) {
        for (String param : disposition.split(";")) {
            String p = param.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) return unquote(p.substring(eq + 1).trim());
        }
        return null;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
