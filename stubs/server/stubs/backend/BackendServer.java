// Stand-in for the onboarding backend, the log server and the BAM (analytics) endpoint, which cannot be had here.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTPS server on this machine (backend.address, 127.0.0.1 by default) that keeps transactions, evidences, log lines and BAM events in memory
 * and answers the SDK's calls from that state. One instance per JVM.
 */
public final class BackendServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Set<String> EVIDENCE_TYPES = Set.of("img_doc_front", "img_doc_reverse", "img_passport",
            "img_certificate", "img_selfie", "video_selfie", "data_mrz", "data_nfc");
    private static final Set<String> DOCUMENT_TYPES = Set.of("img_doc_front", "img_doc_reverse", "img_passport",
            "img_certificate");
    private static final int MIN_WIDTH = 200;
    private static final int MIN_HEIGHT = 120;
    /** Brightness spread (0-255) under which a picture shows no document, only an even surface. */
    private static final int MIN_SPREAD = 24;

    // Paths, matched from "dob-api/" on (any client segment before it is ignored).
    private static final Pattern USER_PATH = Pattern.compile("dob-api/transaction/([^/]+)/(upload|uploadcheckdoc|results|log/add)");
    // Log server: .../[<userId>/]log/add, the userId being the segment just before "log".
    private static final Pattern LOG_PATH = Pattern.compile("(?:^|/)(?:([^/]+)/)?log/add$");
    private static final Pattern BAM_PATH = Pattern.compile("(?:^|/)kafka/publish/(.+)$");

    private static BackendServer running;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Expected bearer token; every request must send "Authorization: Bearer <bearer>". */
    public volatile String bearer = System.getProperty("backend.bearer", "test-bearer");

    private final int port;
    private final HttpsServer server;
    private final SSLContext ssl;
    private final ExecutorService executor;
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final List<JSONObject> bamEvents = Collections.synchronizedList(new ArrayList<>());

    /** One onboarding transaction (or, with a null tokenDob, only the log lines sent for a userId). */
    public static final class Transaction {
        private final String userId;
        private String tokenDob;
        private String tokenAuth;
        private JSONObject request;
        private final List<String> evidenceTypes = new ArrayList<>();
        private final List<byte[]> evidenceData = new ArrayList<>();
        private final List<JSONObject> logs = new ArrayList<>();

        Transaction(String userId, String tokenDob) {
            this.userId = userId;
            this.tokenDob = tokenDob;
        }

        public String userId() {
            return userId;
        }

        public synchronized String tokenDob() {
            return tokenDob;
        }

        public synchronized String tokenAuth() {
            return tokenAuth;
        }

        public synchronized JSONObject request() {
            return request;
        }

        /** Stored evidence types in upload order. */
        public synchronized List<String> evidenceTypes() {
            return new ArrayList<>(evidenceTypes);
        }

        /** Bytes of the last stored evidence of this type, or null. */
        public synchronized byte[] evidence(String type) {
            for (int i = evidenceTypes.size() - 1; i >= 0; i--) {
                if (evidenceTypes.get(i).equals(type)) {
                    return evidenceData.get(i).clone();
                }
            }
            return null;
        }

        public synchronized List<JSONObject> logs() {
            return new ArrayList<>(logs);
        }

        synchronized void addEvidence(String type, byte[] data) {
            evidenceTypes.add(type);
            evidenceData.add(data);
        }

        synchronized void addLog(JSONObject line) {
            logs.add(line);
        }
    }

    private BackendServer(int port) throws IOException, GeneralSecurityException {
        this.port = port;
        seedFromProperty();

        // TLS with the key pair from the PKCS12 key store made by make-certificate.sh.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.keystore", "target/stubs/server.p12")))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1"));
        server = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on backend.address:port, or returns the one already running on that port. */
    public static synchronized BackendServer start(int port) {
        if (running != null) {
            if (running.port != port) {
                throw new IllegalStateException("BackendServer already running on port " + running.port);
            }
            return running;
        }
        try {
            running = new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return running;
    }

    /** Serves the paths under path with another stand-in's handler, on this server's address and port. */
    public void route(String path, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** TLS with this server's certificate, for other stand-ins on this machine. */
    public SSLContext sslContext() {
        return ssl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (BackendServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** The entry for this userId (a transaction, or a log-only entry), or null. */
    public Transaction transaction(String userId) {
        return transactions.get(userId);
    }

    public List<JSONObject> bamEvents() {
        synchronized (bamEvents) {
            return new ArrayList<>(bamEvents);
        }
    }

    /** Seeds an existing transaction (userId and tokenDob come from the host app); keeps earlier log lines. */
    public Transaction addTransaction(String userId, String tokenDob) {
        Transaction t = transactions.computeIfAbsent(userId, id -> new Transaction(id, tokenDob));
        synchronized (t) {
            t.tokenDob = tokenDob;
        }
        return t;
    }

    public void reset() {
        transactions.clear();
        bamEvents.clear();
    }

    // backend.transactions = "uid:tokenDob,uid2:tokenDob2"
    private void seedFromProperty() {
        String seeds = System.getProperty("backend.transactions", "");
        for (String entry : seeds.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int colon = entry.indexOf(':');
            if (colon <= 0 || colon == entry.length() - 1) {
                throw new IllegalArgumentException("backend.transactions: expected uid:tokenDob, got " + entry);
            }
            addTransaction(entry.substring(0, colon), entry.substring(colon + 1));
        }
    }

    // ---- request handling ----

    /** Reply of a route: HTTP status and JSON body. */
    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes(); // chunked bodies arrive decoded
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Bearer " + bearer)) {
                reply = new Reply(401, "{}");
            } else {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), new String(body, StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            reply = new Reply(400, "{}");
        } catch (RuntimeException e) {
            reply = new Reply(500, "{}");
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, String body) throws JSONException {
        boolean post = method.equals("POST");
        int api = path.indexOf("dob-api/");
        if (api >= 0) {
            String rel = path.substring(api);
            if (post && rel.equals("dob-api/transaction/new")) {
                return newTransaction(body);
            }
            if (post && rel.equals("dob-api/device/new")) {
                return newDevice(query.get("t"));
            }
            Matcher m = USER_PATH.matcher(rel);
            if (m.matches()) {
                String uid = m.group(1);
                switch (m.group(2)) {
                    case "upload":
                        return post ? upload(uid, query.get("t"), body, false) : notFound();
                    case "uploadcheckdoc":
                        return post ? upload(uid, query.get("t"), body, true) : notFound();
                    case "results":
                        return method.equals("GET") ? results(uid) : notFound();
                    default: // log/add
                        return post ? addLog(uid, body) : notFound();
                }
            }
            return notFound();
        }
        Matcher log = LOG_PATH.matcher(path);
        if (post && log.find()) {
            return addLog(log.group(1) == null ? "" : log.group(1), body);
        }
        Matcher bam = BAM_PATH.matcher(path);
        if (post && bam.find()) {
            return publish(bam.group(1), body);
        }
        return notFound();
    }

    // a. create a transaction from the request
    private Reply newTransaction(String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        if (text(request, "docID").isEmpty() || text(request, "name").isEmpty()) {
            return code(-2, "Wrong input params");
        }
        String uid = UUID.randomUUID().toString();
        Transaction t = new Transaction(uid, token());
        t.request = request;
        transactions.put(uid, t);
        JSONObject response = new JSONObject().put("userID", uid).put("tokenDob", t.tokenDob());
        return ok(response);
    }

    // b. register a device: tokenDob -> fresh tokenAuth
    private Reply newDevice(String tokenDob) throws JSONException {
        if (tokenDob != null) {
            for (Transaction t : transactions.values()) {
                synchronized (t) {
                    if (tokenDob.equals(t.tokenDob)) {
                        t.tokenAuth = token();
                        return ok(new JSONObject().put("tokenAuth", t.tokenAuth));
                    }
                }
            }
        }
        return code(-3, "Wrong token");
    }

    // c./d. store an evidence; with check, only a document image of sufficient size
    private Reply upload(String uid, String tokenAuth, String body, boolean check) throws JSONException {
        JSONObject upload = new JSONObject(body);
        Transaction t = registered(uid);
        if (t == null) {
            return code(-4, "Unknown user");
        }
        if (tokenAuth == null || !tokenAuth.equals(t.tokenAuth())) {
            return code(-3, "Wrong token");
        }
        String type = text(upload, "evidenceType");
        if (!EVIDENCE_TYPES.contains(type) || (check && !DOCUMENT_TYPES.contains(type))) {
            return code(-13, "Forbidden evidence");
        }
        byte[] data;
        try {
            // Android's Base64.DEFAULT wraps lines, so whitespace is dropped first.
            data = Base64.getDecoder().decode(text(upload, "binary").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            data = new byte[0];
        }
        if (data.length == 0) {
            return code(-2, "Wrong input params");
        }
        if (check) {
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException | RuntimeException e) {
                image = null;
            }
            if (image == null || blank(image)) {
                return code(-12, "Document not identified");
            }
            if (image.getWidth() < MIN_WIDTH || image.getHeight() < MIN_HEIGHT) {
                return code(-16, "Bad quality image");
            }
        }
        t.addEvidence(type, data);
        return code(0, "OK");
    }

    /** True when the picture's brightness barely varies: nothing but an even surface was photographed. */
    private static boolean blank(BufferedImage image) {
        int min = 255;
        int max = 0;
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) {
                int rgb = image.getRGB(x, y);
                int luma = (((rgb >> 16) & 0xff) * 3 + ((rgb >> 8) & 0xff) * 6 + (rgb & 0xff)) / 10;
                min = Math.min(min, luma);
                max = Math.max(max, luma);
            }
        }
        return max - min < MIN_SPREAD;
    }

    // e. what the transaction holds so far
    private Reply results(String uid) throws JSONException {
        Transaction t = registered(uid);
        if (t == null) {
            return code(-4, "Unknown user");
        }
        List<String> types = t.evidenceTypes();
        JSONObject request = t.request();
        String documentType = types.contains("img_passport") ? "PASSPORT" : types.contains("img_doc_front") ? "ID" : "";
        JSONObject response = new JSONObject()
                .put("transactionData", new JSONObject().put("userID", uid)
                        .put("request", request == null ? new JSONObject() : request))
                .put("resultData", new JSONObject().put("evidences", new JSONArray(types)))
                .put("documentType", documentType);
        return ok(response);
    }

    // f. one log line, kept under the userId even without a transaction
    private Reply addLog(String uid, String body) throws JSONException {
        JSONObject line = new JSONObject(body);
        transactions.computeIfAbsent(uid, id -> new Transaction(id, null)).addLog(line);
        return code(0, "OK");
    }

    // g. BAM events, one object or an array of them
    private Reply publish(String topic, String body) throws JSONException {
        Object value = new JSONTokener(body).nextValue();
        List<JSONObject> events = new ArrayList<>();
        if (value instanceof JSONObject) {
            events.add((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
        } else {
            throw new JSONException("expected an object or an array");
        }
        for (JSONObject event : events) {
            event.put("topic", topic);
        }
        bamEvents.addAll(events);
        return code(0, "OK");
    }

    // ---- helpers ----

    /** A transaction that has a tokenDob (log-only entries do not count). */
    private Transaction registered(String uid) {
        Transaction t = transactions.get(uid);
        return t == null || t.tokenDob() == null ? null : t;
    }

    /** String value of key, "" when missing or null (Android's optString would give "null"). */
    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    private static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Reply code(int code, String description) throws JSONException {
        return new Reply(200, new JSONObject().put("code", code).put("description", description).toString());
    }

    private static Reply ok(JSONObject response) throws JSONException {
        return new Reply(200, new JSONObject().put("code", 0).put("description", "OK").put("response", response).toString());
    }

    private static Reply notFound() {
        return new Reply(404, "{}");
    }
}
