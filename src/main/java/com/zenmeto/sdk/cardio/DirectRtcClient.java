/*
 * Joins a room over HTTPS and exchanges signalling messages with it, delivering what the room
 * sends to the RtcClientEvents listener. Joining, sending and leaving all run on one single-thread
 * executor, so they happen in the order they were called. Polling runs on a separate scheduled
 * thread once a join succeeds. The volatile connected flag is set after a successful join and
 * cleared on leave or poll failure, and it gates both polling and sending. clientId and query, set
 * around the join, are shared by every later request through path.
 */
package com.zenmeto.sdk.cardio;

import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.interactors.UrlConnUtil;
import com.zenmeto.sdk.utils.EnvConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Signalling through the room server over HTTPS: POST join/{room}{query} answers the room's
 * parameters (initiator, client id, ICE servers, messages already waiting); messages go out with
 * POST message/{room}/{client}; incoming ones are fetched every POLL_MS with GET
 * messages/{room}/{client}; POST leave/{room}/{client} ends it.
 */
public class DirectRtcClient extends RtcClient {

    private static final String TAG = DirectRtcClient.class.getSimpleName();
    private static final int TIMEOUT = 15000;
    private static final long POLL_MS = 200;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> polling;
    private volatile String roomUrl;
    private volatile String query;
    private volatile String clientId;
    private volatile boolean connected;

    public DirectRtcClient(RtcClientEvents events) {
        super(events);
    }

    /**
     * Sends one JSON request, adding a bearer token when EnvConfig asks for one, and returns the
     * reply parsed as JSON. Any status other than 200 becomes an IOException, and the connection
     * is closed in every case.
     */
    private JSONObject call(String method, String url, JSONObject body) throws Exception {
        HttpsURLConnection conn = UrlConnUtil.getConn(url, method, TIMEOUT);
        conn.setRequestProperty("Content-Type", "application/json");
        if (EnvConfig.getInstance().needBearer()) {
            conn.setRequestProperty("Authorization", "Bearer " + EnvConfig.getInstance().getBearer());
        }
        try {
            if (body != null) {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + status);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
            }
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * clientId already contains the room id, so room r1, client c7 and query ?k=v give
     * {roomUrl}messages/r1/c7?k=v.
     */
    private String path(String operation) {
        return roomUrl + operation + "/" + clientId + query;
    }

    @Override
    public void connectToRoom(final ConnectionParams connectionParameters, String token) {
        // These are set on the calling thread before the join is queued; a null urlParameters
        // becomes an empty query.
        roomUrl = connectionParameters.roomUrl + "rtc/";
        query = connectionParameters.urlParameters == null ? "" : connectionParameters.urlParameters;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject reply = call(UrlConnUtil.POST, roomUrl + "join/" + connectionParameters.roomId + query, new JSONObject());
                    // A reply whose result is not SUCCESS reports a channel error and leaves
                    // connected false, so polling never starts.
                    if (!"SUCCESS".equals(reply.optString("result"))) {
                        events.onChannelError("Room refused: " + reply.optString("result"));
                        return;
                    }
                    JSONObject params = reply.getJSONObject("params");
                    clientId = connectionParameters.roomId + "/" + params.getString("client_id");
                    List<String> iceServers = new ArrayList<>();
                    JSONArray servers = params.optJSONArray("ice_servers");
                    for (int i = 0; servers != null && i < servers.length(); i++) {
                        iceServers.add(servers.getString(i));
                    }
                    SessionDescription offer = null;
                    List<IceCandidate> candidates = new ArrayList<>();
                    // Messages already waiting at join time are collected here and handed over in
                    // SignalingParams: the last offer found wins, every candidate is kept, and
                    // other types are ignored.
                    JSONArray messages = params.optJSONArray("messages");
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        if ("offer".equals(message.optString("type"))) {
                            offer = toSdp(message);
                        } else if ("candidate".equals(message.optString("type"))) {
                            candidates.add(toCandidate(message));
                        }
                    }
                    connected = true;
                    // A disconnectFromRoom during the join has already shut the poller down, so
                    // the join stops before reporting or scheduling on it. Because connected is
                    // already true, the leave task queued behind this one still posts leave.
                    if (poller.isShutdown()) {
                        return;
                    }
                    events.onConnectedToRoom(new SignalingParams(iceServers, params.getBoolean("is_initiator"),
                            clientId, offer, candidates));
                    // With a fixed delay, each poll starts 200 ms after the previous request
                    // finishes, so polls never overlap.
                    polling = poller.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            poll();
                        }
                    }, 0, POLL_MS, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Logger.getInstance().error(TAG, "join: " + e);
                    events.onChannelError("Room connection error: " + e.getMessage());
                }
            }
        });
    }

    private void poll() {
        if (!connected) {
            return;
        }
        try {
            JSONArray messages = call(UrlConnUtil.GET, path("messages"), null).getJSONArray("messages");
            // Rechecking connected on each message stops delivery as soon as a leave or failure
            // clears it.
            for (int i = 0; i < messages.length() && connected; i++) {
                onMessage(messages.getJSONObject(i));
            }
        } catch (Exception e) {
            // Only the first failure reports an error; clearing connected turns every later poll
            // and send into a no-op.
            if (connected) {
                connected = false;
                events.onChannelError("Room connection lost: " + e.getMessage());
            }
        }
    }

    @Override
    protected void send(final JSONObject message) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // A message sent after a failed join or after leaving is dropped without an error.
                if (!connected) {
                    return;
                }
                try {
                    JSONObject reply = call(UrlConnUtil.POST, path("message"), message);
                    if (!"SUCCESS".equals(reply.optString("result"))) {
                        events.onChannelError("Message refused: " + reply.optString("result"));
                    }
                } catch (Exception e) {
                    events.onChannelError("Message not sent: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        // cancel(false) lets a poll in progress finish, and shutting the poller down stops further
        // runs. The leave request is queued before sender shuts down, so it still runs after any
        // earlier join or sends.
        if (polling != null) {
            polling.cancel(false);
        }
        poller.shutdown();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    connected = false;
                    try {
                        call(UrlConnUtil.POST, path("leave"), new JSONObject());
                    } catch (Exception e) {
                        Logger.getInstance().error(TAG, "leave: " + e);
                    }
                }
            }
        });
        sender.shutdown();
    }
}
