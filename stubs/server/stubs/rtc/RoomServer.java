// Stand-in for the video selfie's signalling and recording server (not in the tree): rooms joined over HTTPS, the far end of the call, the recording of the video it receives and the verification of that recording.
package stubs.rtc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.backend.BackendServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * HTTPS on backend.address (with the backend stand-in's certificate). A room is a transaction's user id;
 * joining needs that transaction's device token (?t=) as the backend stand-in holds it. The server is
 * the answering side of the call: it answers the offer, gives a host candidate of its own UDP socket,
 * and records the video datagrams that reach that socket between start-recording and stop-recording;
 * a recording of at least MIN_FRAMES frames passes verification. Messages for the client wait in its
 * room until it fetches them.
 * POST rtc/join/{room}?t=, POST rtc/message/{room}/{client}, GET rtc/messages/{room}/{client},
 * POST rtc/leave/{room}/{client}.
 */
public final class RoomServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Frames a recording needs to pass verification. */
    public static final int MIN_FRAMES = 5;

    private static RoomServer running;

    private final int port;
    private final HttpsServer server;
    private final BackendServer backend;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    /** One call: its client, the messages waiting for it, its media socket and its recording. */
    public final class Room {
        final String id;
        final String clientId = UUID.randomUUID().toString();
        final List<JSONObject> outbox = new ArrayList<>();
        final DatagramSocket media;
        private boolean recording;
        private int framesRecorded;
        private long bytesRecorded;
        private int keepAlives;
        private boolean left;

        Room(String id) throws IOException {
            this.id = id;
            media = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address()), 0));
            Thread receiver = new Thread(this::receive, "room-media");
            receiver.setDaemon(true);
            receiver.start();
        }

        private void receive() {
            byte[] buffer = new byte[65536];
            while (!media.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    media.receive(packet);
                } catch (IOException e) {
                    return;
                }
                synchronized (this) {
                    if (recording) {
                        framesRecorded++;
                        bytesRecorded += packet.getLength();
                    }
                }
            }
        }

        synchronized void post(JSONObject message) {
            outbox.add(message);
        }

        synchronized JSONArray take() {
            JSONArray messages = new JSONArray(outbox);
            outbox.clear();
            return messages;
        }

        public synchronized int framesRecorded() {
            return framesRecorded;
        }

        public synchronized int keepAlives() {
            return keepAlives;
        }

        public synchronized boolean left() {
            return left;
        }
    }

    private static String address() {
        return System.getProperty("backend.address", "127.0.0.1");
    }

    private RoomServer(int port, BackendServer backend) throws IOException, GeneralSecurityException {
        this.port = port;
        this.backend = backend;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.keystore", "target/stubs/server.p12")))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address()), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "room-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/rtc/", this::handle);
        server.start();
    }

    /** Starts the server on backend.address:port, or returns the one already running. */
    public static synchronized RoomServer start(int port, BackendServer backend) {
        if (running == null) {
            try {
                running = new RoomServer(port, backend);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public Room room(String id) {
        return rooms.get(id);
    }

    public void reset() {
        for (Room room : rooms.values()) {
            room.media.close();
        }
        rooms.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/rtc/".length()).split("/");
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange.getRequestMethod(), path, query, body);
            if (reply == null) {
                status = 404;
                reply = new JSONObject();
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject route(String method, String[] path, String query, String body) throws JSONException, IOException {
        if (path.length == 2 && path[0].equals("join") && method.equals("POST")) {
            return join(path[1], token(query));
        }
        if (path.length != 3) {
            return null;
        }
        Room room = rooms.get(path[1]);
        if (room == null || !room.clientId.equals(path[2])) {
            return new JSONObject().put("result", "UNKNOWN_CLIENT");
        }
        switch (path[0]) {
            case "messages":
                return method.equals("GET") ? new JSONObject().put("messages", room.take()) : null;
            case "message":
                return method.equals("POST") ? message(room, new JSONObject(body)) : null;
            case "leave":
                synchronized (room) {
                    room.left = true;
                }
                room.media.close();
                return new JSONObject().put("result", "SUCCESS");
            default:
                return null;
        }
    }

    private static String token(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("t=")) {
                    return URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private JSONObject join(String roomId, String token) throws JSONException, IOException {
        BackendServer.Transaction transaction = backend.transaction(roomId);
        if (transaction == null || token == null || !token.equals(transaction.tokenAuth())) {
            return new JSONObject().put("result", "ERROR_UNAUTHORIZED");
        }
        Room previous = rooms.remove(roomId);
        if (previous != null) {
            previous.media.close();
        }
        Room room = new Room(roomId);
        rooms.put(roomId, room);
        return new JSONObject().put("result", "SUCCESS").put("params", new JSONObject()
                .put("is_initiator", true).put("client_id", room.clientId)
                .put("ice_servers", new JSONArray()).put("messages", new JSONArray()));
    }

    private JSONObject message(Room room, JSONObject message) throws JSONException {
        String type = message.optString("type");
        switch (type) {
            case "offer":
                room.post(new JSONObject().put("type", "answer").put("sdp", answer(message.getString("sdp"))));
                room.post(new JSONObject().put("type", "candidate").put("label", 0).put("id", "video")
                        .put("candidate", "candidate:1 1 udp 2122260223 " + room.media.getLocalAddress().getHostAddress()
                                + " " + room.media.getLocalPort() + " typ host"));
                break;
            case "candidate":
            case "remove-candidates":
                break;
            case "start-recording":
                synchronized (room) {
                    room.recording = true;
                    room.framesRecorded = 0;
                    room.bytesRecorded = 0;
                }
                room.post(new JSONObject().put("type", "recording-started").put("ok", true).put("msg", "recording " + room.id));
                break;
            case "keep-alive":
                synchronized (room) {
                    room.keepAlives++;
                }
                break;
            case "stop-recording": {
                int frames;
                synchronized (room) {
                    room.recording = false;
                    frames = room.framesRecorded;
                }
                room.post(new JSONObject().put("type", "recording-stopped").put("ok", true).put("msg", frames + " frames"));
                room.post(new JSONObject().put("type", "verification").put("ok", frames >= MIN_FRAMES));
                break;
            }
            default:
                return new JSONObject().put("result", "UNKNOWN_MESSAGE");
        }
        return new JSONObject().put("result", "SUCCESS");
    }

    /** An answer receiving each media section of the offer. */
    private static String answer(String offer) {
        // The answer keeps only the offer's media, mid and codec lines and marks each mid
        // receive-only. It has no connection line, ICE credentials or DTLS fingerprint, which a
        // WebRTC answer under JSEP carries.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 " + address() + "\r\ns=-\r\nt=0 0\r\n");
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=") || line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
                sdp.append(line).append("\r\n");
                if (line.startsWith("a=mid:")) {
                    sdp.append("a=recvonly\r\n");
                }
            }
        }
        return sdp.toString();
    }
}
