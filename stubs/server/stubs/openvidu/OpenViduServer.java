// Stand-in for the OpenVidu media server and its "dob-openvidu" REST front (not available here): REST join,
// recording start/stop, leave and force-leave on the backend stand-in's HTTPS port, and OpenVidu's JSON-RPC
// websocket (joinRoom, publishVideo, onIceCandidate, leaveRoom, ping) on wss port 4443, keeping sessions,
// participants and recordings as state and answering from it.
package stubs.openvidu;

import com.sun.net.httpserver.HttpExchange;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.backend.BackendServer;

public final class OpenViduServer {

    public static final int WSS_PORT = 4443;

    /** A session made by a REST join for one user; recordings are kept after they stop. */
    public static final class Session {
        public final String id = "ses_" + UUID.randomUUID().toString().substring(0, 8);
        public final String token = "tok_" + UUID.randomUUID().toString().substring(0, 12);
        public final String userId;
        public final Map<String, Participant> participants = new ConcurrentHashMap<>();
        public final List<Recording> recordings = new ArrayList<>();
        public volatile boolean closed;

        Session(String userId) {
            this.userId = userId;
        }

        public synchronized Recording current() {
            return recordings.isEmpty() || recordings.get(recordings.size() - 1).stoppedAt != 0 ? null
                    : recordings.get(recordings.size() - 1);
        }
    }

    public static final class Participant {
        public final String connectionId = "con_" + UUID.randomUUID().toString().substring(0, 8);
        public volatile String sdpOffer;
        public final List<String> iceCandidates = new ArrayList<>();
        final WebSocket socket;

        Participant(WebSocket socket) {
            this.socket = socket;
        }
    }

    public static final class Recording {
        public final String id = "rec_" + UUID.randomUUID().toString().substring(0, 8);
        public final boolean audio;
        public final boolean video;
        public final long startedAt = System.currentTimeMillis();
        public volatile long stoppedAt;

        Recording(boolean audio, boolean video) {
            this.audio = audio;
            this.video = video;
        }
    }

    private static OpenViduServer running;

    /** How many recordings the server can store; a start beyond it is refused (507). */
    public volatile int recordingCapacity = Integer.MAX_VALUE;

    private final BackendServer backend;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final Rpc rpc;

    private OpenViduServer(BackendServer backend) throws InterruptedException {
        this.backend = backend;
        backend.route("/dob-openvidu/", this::rest);
        InetAddress address;
        try {
            address = InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        rpc = new Rpc(new InetSocketAddress(address, WSS_PORT));
        rpc.setReuseAddr(true);
        rpc.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(backend.sslContext()));
        rpc.start();
        synchronized (rpc) {
            while (!rpc.started) rpc.wait();
        }
    }

    /** Starts the stand-in beside the backend stand-in, or returns the one running. */
    public static synchronized OpenViduServer start(BackendServer backend) {
        if (running == null) {
            try {
                running = new OpenViduServer(backend);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public void reset() {
        sessions.clear();
        recordingCapacity = Integer.MAX_VALUE;
        synchronized (requests) {
            requests.clear();
        }
    }

    /** The session of a user's join, or null. */
    public Session session(String userId) {
        return sessions.get(userId);
    }

    /** The JSON-RPC requests received, in order. */
    public List<JSONObject> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ---- REST ----

    private void rest(HttpExchange exchange) throws IOException {
        int status;
        JSONObject reply = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath().replaceFirst("^/dob-openvidu/", "").replaceAll("/$", "");
            status = route(exchange.getRequestMethod() + " " + path, body, reply);
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject(java.util.Map.of("error", "bad request: " + e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int route(String request, JSONObject body, JSONObject reply) throws JSONException {
        String uid = body.optString("uid");
        BackendServer.Transaction transaction = backend.transaction(uid);
        Session session = sessions.get(uid);
        switch (request) {
            case "POST join": {
                if (transaction == null || !body.optString("token").equals(transaction.tokenDob())
                        || !backend.bearer.equals(body.optString("bearerToken"))) {
                    reply.put("error", "unknown user or token");
                    return 401;
                }
                if (session != null && !session.closed && !session.participants.isEmpty()) {
                    reply.put("error", "already in session " + session.id);
                    return 409;
                }
                session = new Session(uid);
                sessions.put(uid, session);
                reply.put("idSession", session.id).put("ovToken", session.token);
                return 200;
            }
            case "POST recording/start": {
                if (session == null || session.closed) return error(reply, 404, "no session");
                if (session.current() != null) return error(reply, 409, "already recording");
                if (session.participants.values().stream().noneMatch(p -> p.sdpOffer != null)) {
                    return error(reply, 423, "nothing published yet");
                }
                if (sessions.values().stream().mapToInt(x -> x.recordings.size()).sum() >= recordingCapacity) {
                    return error(reply, 507, "no room for another recording");
                }
                Recording recording = new Recording(body.optBoolean("audio"), body.optBoolean("video"));
                synchronized (session) {
                    session.recordings.add(recording);
                }
                notifyAll(session, "recordingStarted", new JSONObject().put("id", recording.id));
                reply.put("id", recording.id).put("status", "started");
                return 200;
            }
            case "POST recording/stop": {
                if (transaction == null || !body.optString("token").equals(transaction.tokenAuth())) {
                    return error(reply, 401, "unknown user or token");
                }
                Recording recording = session == null ? null : session.current();
                if (recording == null) return error(reply, 404, "not recording");
                recording.stoppedAt = System.currentTimeMillis();
                notifyAll(session, "recordingStopped", new JSONObject().put("id", recording.id));
                reply.put("id", recording.id).put("status", "stopped").put("duration", recording.stoppedAt - recording.startedAt);
                return 200;
            }
            case "DELETE leave":
            case "DELETE force-leave": {
                if (transaction == null || !body.optString("token").equals(transaction.tokenAuth())) {
                    return error(reply, 401, "unknown user or token");
                }
                if (session == null || session.closed) return error(reply, 404, "no session");
                Recording recording = session.current();
                if (recording != null) recording.stoppedAt = System.currentTimeMillis();
                session.closed = true;
                reply.put("idSession", session.id).put("participants", session.participants.size());
                return 200;
            }
            default:
                return error(reply, 404, "no such call: " + request);
        }
    }

    private static int error(JSONObject reply, int status, String message) throws JSONException {
        reply.put("error", message);
        return status;
    }

    private void notifyAll(Session session, String method, JSONObject params) throws JSONException {
        for (Participant p : session.participants.values()) {
            if (p.socket.isOpen()) {
                p.socket.send(new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).toString());
            }
        }
    }

    // ---- JSON-RPC over the websocket ----

    private final class Rpc extends WebSocketServer {
        volatile boolean started;

        Rpc(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            synchronized (this) {
                started = true;
                notifyAll();
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {}

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

        @Override
        public void onError(WebSocket conn, Exception ex) {}

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                JSONObject request = new JSONObject(message);
                synchronized (requests) {
                    requests.add(request);
                }
                JSONObject params = request.optJSONObject("params");
                JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.getInt("id"));
                List<JSONObject> events = new ArrayList<>();
                Object result = answer(conn, request.getString("method"), params == null ? new JSONObject() : params, events);
                if (result instanceof JSONObject) {
                    reply.put("result", result);
                } else {
                    reply.put("error", new JSONObject().put("code", 401).put("message", result));
                }
                conn.send(reply.toString());
                for (JSONObject event : events) conn.send(event.toString());
            } catch (JSONException e) {
                conn.send("{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"parse error\"}}");
            }
        }

        /** The result object, or an error message. */
        private Object answer(WebSocket conn, String method, JSONObject params, List<JSONObject> events) throws JSONException {
            Participant me = null;
            Session mine = null;
            for (Session s : sessions.values()) {
                for (Participant p : s.participants.values()) {
                    if (p.socket == conn) { me = p; mine = s; }
                }
            }
            switch (method) {
                case "ping":
                    return new JSONObject().put("value", "pong");
                case "joinRoom": {
                    for (Session s : sessions.values()) {
                        if (!s.closed && s.id.equals(params.optString("session")) && s.token.equals(params.optString("token"))) {
                            Participant p = new Participant(conn);
                            s.participants.put(p.connectionId, p);
                            // The value array is always empty in this stub, even when other
                            // participants are already in the session, unlike OpenVidu, whose
                            // joinRoom result lists the participants already there; the others in
                            // the session get no participantJoined event here either.
                            return new JSONObject().put("id", p.connectionId).put("sessionId", s.id)
                                    .put("mediaServer", "kurento").put("metadata", params.optString("metadata"))
                                    .put("value", new org.json.JSONArray());
                        }
                    }
                    return "token not valid for session " + params.optString("session");
                }
                case "publishVideo": {
                    if (me == null) return "not joined";
                    String offer = params.optString("sdpOffer");
                    if (!offer.startsWith("v=0") || !offer.contains("m=")) return "no SDP offer";
                    me.sdpOffer = offer;
                    String answer = sdpAnswer(offer);
                    int line = 0;
                    for (String l : answer.split("\r\n")) {
                        if (l.startsWith("m=")) {
                            // The ICE candidates sent back are made up here: one host candidate
                            // per media line of the answer, on backend.address and port 40000 plus
                            // the line's index. OpenVidu instead sends the candidates its media
                            // server gathers.
                            events.add(new JSONObject().put("jsonrpc", "2.0").put("method", "iceCandidate").put("params",
                                    new JSONObject().put("senderConnectionId", me.connectionId).put("endpointName", me.connectionId)
                                            .put("sdpMid", String.valueOf(line)).put("sdpMLineIndex", line)
                                            .put("candidate", "candidate:" + (line + 1) + " 1 udp 2113937151 "
                                                    + System.getProperty("backend.address", "127.0.0.1") + " " + (40000 + line) + " typ host")));
                            line++;
                        }
                    }
                    return new JSONObject().put("sdpAnswer", answer).put("id", me.connectionId + "_CAMERA");
                }
                case "onIceCandidate": {
                    if (me == null) return "not joined";
                    synchronized (me.iceCandidates) {
                        // The client's candidate is only stored here, for the test to read;
                        // OpenVidu hands it on to the media server's endpoint for the connection.
                        me.iceCandidates.add(params.optString("candidate"));
                    }
                    return new JSONObject();
                }
                case "leaveRoom": {
                    if (me == null) return "not joined";
                    // Leaving only drops the participant in this stub; OpenVidu also tells the
                    // other participants of the session with a participantLeft event.
                    mine.participants.remove(me.connectionId);
                    return new JSONObject();
                }
                default:
                    return "method not found: " + method;
            }
        }
    }

    /** The answer to an offer: each media line received, the sender's direction mirrored. */
    private static String sdpAnswer(String offer) {
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.equals("a=sendonly")) line = "a=recvonly";
            else if (line.equals("a=recvonly")) line = "a=sendonly";
            else if (line.startsWith("a=msid:") || line.startsWith("a=imageattr:")) continue;
            else if (line.startsWith("a=ice-ufrag:")) line = "a=ice-ufrag:kms" + Integer.toHexString(offer.hashCode() & 0xffff);
            answer.append(line).append("\r\n");
        }
        return answer.toString();
    }
}
