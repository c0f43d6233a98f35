package com.zenmeto.onboarding.webrtc.websocket;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import android.app.Activity;
import com.zenmeto.onboarding.webrtc.observers.CustomSdpObserver;
import com.zenmeto.onboarding.webrtc.openvidu.LocalParticipant;
import com.zenmeto.onboarding.webrtc.openvidu.Session;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;

/**
 * OpenVidu websocket (JSON-RPC 2.0) of the streaming screens (SessionActivity, VideoSelfieActivity).
 */
public class CustomWebSocketSelfie extends AsyncTask<Activity, Void, Void>
        implements WebSocketListener {

    private final String TAG = "CustomWebSocketListener";

    /**
     * 5 seconds
     */
    private final int PING_MESSAGE_INTERVAL = 5;

    /**
     * Indicates if a session is being recorded.
     */
    private boolean recording = false;

    /**
     * The current session.
     */
    protected Session session;

    /**
     * The websocket object.
     */
    private WebSocket websocket;

    /**
     * The manager to intercept json events.
     */
    private EventManager eventManager;

    /**
     * The next RPC request id.
     */
    private AtomicInteger RPC_ID = new AtomicInteger(0);

    /**
     * The openvidu server url.
     */
    private String openviduUrl;

    /**
     * The media server ip/hostname
     */
    private String mediaServer;

    /**
     * The current ping request id.
     */
    private AtomicInteger ID_PING = new AtomicInteger(-1);

    /**
     * The current joinRoom request id.
     */
    private AtomicInteger ID_JOINROOM = new AtomicInteger(-1);

    /**
     * The current leaveRoom request id.
     */
    private AtomicInteger ID_LEAVEROOM = new AtomicInteger(-1);

    /**
     * The current publishVideo request id.
     */
    private AtomicInteger ID_PUBLISHVIDEO = new AtomicInteger(-1);

    /**
     * The current prepareReceiveVideo request ids.
     */
    private Map<Integer, Pair<String, String>> IDS_PREPARERECEIVEVIDEO = new ConcurrentHashMap<>();

    /**
     * The current receiveVideo request ids.
     */
    private Map<Integer, String> IDS_RECEIVEVIDEO = new ConcurrentHashMap<>();

    /**
     * The current onIceCandidate request ids.
     */
    private Set<Integer> IDS_ONICECANDIDATE = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    /**
     * Flag indicating if the websocket connection has been cancelled.
     */
    private boolean websocketCancelled = false;

    private CustomListenerActions customListenerActions;

    /**
     * The scheduler sending ping messages for the current connection.
     */
    private volatile ScheduledThreadPoolExecutor pingScheduler;

    /**
     * CustomWebSocket <b>constructor</b>.
     *
     * @param session    the session to manage.
     * @param openviduUrl the OpenVidu server url
     */
    public CustomWebSocketSelfie(Session session, String openviduUrl) {
        this.session = session;
        this.openviduUrl = openviduUrl;
        // This constructor always uses the default event manager and listener actions.
        this.eventManager = new EventManagerImpl();
        this.customListenerActions = new CustomListenerActionsImpl();
        this.eventManager.setWebSocket(this);
    }

    /**
     * CustomWebSocket <b>constructor</b>.
     *
     * @param session               the session to manage.
     * @param openviduUrl           the OpenVidu server url
     * @param eventManager          the event manager, or null for the default one
     * @param customListenerActions the listener actions, or null for the default ones
     */
    public CustomWebSocketSelfie(Session session, String openviduUrl, EventManager eventManager, CustomListenerActions customListenerActions) {
        this.session = session;
        this.openviduUrl = openviduUrl;
        if (eventManager == null) {
            this.eventManager = new EventManagerImpl();
        } else {
            this.eventManager = eventManager;
        }
        if (customListenerActions == null) {
            this.customListenerActions = new CustomListenerActionsImpl();
        } else {
            this.customListenerActions = customListenerActions;
        }
        // The event manager gets a back-reference to this socket after the null defaults are
        // applied.
        this.eventManager.setWebSocket(this);
    }

    /**
     * Gets the session.
     *
     * @return the session.
     */
    public Session getSession() {
        return session;
    }

    /**
     * Every text message must be a JSON object, or the constructor below throws.
     */
    @Override
    public void onTextMessage(WebSocket websocket, String text) throws Exception {
        Log.i(TAG, "Text Message " + text);

        JSONObject json = new JSONObject(text);

        // Only messages with "result" are treated as replies to our requests. Everything else,
        // including replies that carry an error instead of a result, goes to handleServerEvent.
        if (json.has("result")) {
            this.handleServerResponse(json);
        } else {
            this.handleServerEvent(json);
        }
    }

    /**
     * Decides which type of server response is and manages all posible cases.
     *
     * @param json the messages sent by the server.
     * @throws JSONException
     */
    private void handleServerResponse(JSONObject json) throws JSONException {

        int id = json.getInt("id");
        // The result is read as a string and parsed again, so it must be a JSON object or a string
        // holding one. Otherwise the JSONException propagates out of onTextMessage.
        JSONObject result = new JSONObject(json.getString("result"));

        // Pong is checked before any id comparison, so a ping reply is recognised by its value
        // alone and ID_PING is never compared here. Any other response whose result carries value
        // "pong" is also taken for a ping reply.
        if (result.has("value") && result.getString("value").equals("pong")) {

            // Ping response
            Log.i(TAG, "pong");

        } else if (id == ID_JOINROOM.get()) {

            // joinRoom response
            LocalParticipant localParticipant = this.session.getLocalParticipant();
            String connectionId = result.getString("id");
            this.mediaServer = result.getString("mediaServer");

            localParticipant.setConnectionId(connectionId);
            PeerConnection peerConnection = this.session.createLocalPeerConnection(result);
            peerConnection.addTrack(localParticipant.getAudioTrack());
            peerConnection.addTrack(localParticipant.getVideoTrack());

            // Transceivers exist only once tracks are added, so the direction is set after both
            // addTrack calls. Each one is made send-only.
            for (RtpTransceiver tranceiver : peerConnection.getTransceivers()) {
                tranceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            }

            // The peer connection is stored on the participant before the offer is created. The
            // publishVideo reply at 248 fetches it from there to apply the answer.
            localParticipant.setPeerConnection(peerConnection);

            MediaConstraints mediaConstraints = new MediaConstraints();
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", "true"));
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveVideo", "true"));
            this.session.createOfferForPublishing(mediaConstraints);

        } else if (id == ID_LEAVEROOM.get()) {

            // leaveRoom response
            if (this.websocket.isOpen()) {
                this.websocket.disconnect();
            }

        } else if (id == ID_PUBLISHVIDEO.get()) {

            // publishVideo response
            LocalParticipant localParticipant = this.session.getLocalParticipant();
            SessionDescription sessionDescription = new SessionDescription(
                    SessionDescription.Type.ANSWER, result.getString("sdpAnswer"));
            localParticipant.getPeerConnection().setRemoteDescription(new CustomSdpObserver("publishVideo_setRemoteDescription"),
                    sessionDescription);

        } else if (this.IDS_PREPARERECEIVEVIDEO.containsKey(id)) {

            Log.e(TAG, "There is annother participant and it shouldn't be in DOB-OPENVIDU CASE");

        } else if (this.IDS_RECEIVEVIDEO.containsKey(id)) {

            Log.e(TAG, "There is annother participant and it shouldn't be in DOB-OPENVIDU CASE");

        } else if (this.IDS_ONICECANDIDATE.contains(id)) {

            // An ICE candidate id is removed once the server acknowledges it. The set therefore
            // holds only candidates still awaiting a reply.
            this.IDS_ONICECANDIDATE.remove(id);

        } else {
            Log.e(TAG, "Unrecognized server response: " + result);
        }

    }

    /**
     * Sends a request to join to a session.
     */
    public void joinRoom() {
        Map<String, String> params = new HashMap<>();
        // Params are all strings, so nested objects such as metadata are sent as JSON text inside
        // a string value.
        params.put("metadata", "{\"clientData\": \" ANDROID_SDK\"}");
        params.put("secret", "");
        params.put("session", this.session.getId());
        // For example, API level 29 is sent as "Android 29".
        params.put("platform", "Android " + android.os.Build.VERSION.SDK_INT);
        params.put("token", this.session.getToken());

        // Only the latest joinRoom id is kept, so a reply to an earlier joinRoom no longer
        // matches.
        this.ID_JOINROOM.set(this.sendJson("joinRoom", params));
    }

    /**
     * Sends a request to leave from a session.
     */
    public void leaveRoom() {
        this.ID_LEAVEROOM.set(this.sendJson("leaveRoom"));
    }

    /**
     * Sends a request to provide OpenVidu Server with a SDP and end the local participant
     * WebRTC publishing process.
     *
     * @param sessionDescription the local participant's local description.
     */
    public void publishVideo(SessionDescription sessionDescription) {
        Map<String, String> params = new HashMap<>();
        params.put("audioActive", "true");
        params.put("videoActive", "true");
        params.put("doLoopback", "false");
        params.put("frameRate", "30");
        params.put("hasAudio", "true");
        params.put("hasVideo", "true");
        params.put("typeOfVideo", "CAMERA");
        // Like metadata, the dimensions are sent as a JSON string rather than a nested object.
        params.put("videoDimensions", "{\"width\":320, \"height\":240}");
        params.put("sdpOffer", sessionDescription.description);

        this.ID_PUBLISHVIDEO.set(this.sendJson("publishVideo", params));
    }

    /**
     * Sends a request to export our ICE candidate information with the purpose
     * of finding the most suitable pair during the ICE protocol.
     *
     * @param iceCandidate the local ice candidate.
     * @param endpoint     can be null.
     */
    public void onIceCandidate(IceCandidate iceCandidate, String endpoint) {
        Map<String, String> params = new HashMap<>();
        // When endpoint is null the endpointName key is left out entirely.
        if (endpoint != null) {
            params.put("endpointName", endpoint);
        }
        params.put("candidate", iceCandidate.sdp);
        params.put("sdpMid", iceCandidate.sdpMid);
        // The index is sent as text, for example "0".
        params.put("sdpMLineIndex", Integer.toString(iceCandidate.sdpMLineIndex));

        this.IDS_ONICECANDIDATE.add(this.sendJson("onIceCandidate", params));
    }

    /**
     * Decides which type of client event is and manages all posible cases.
     *
     * @param json the message sent by the server.
     * @throws JSONException
     */
    private void handleServerEvent(JSONObject json) throws JSONException {

        // Events without params are logged and dropped, and no handler is called.
        if (!json.has("params")) {
            Log.e(TAG, "No params " + json.toString());
            return;
        }

        // Params are read as a string and parsed again, so they must be a JSON object or a string
        // holding one.
        JSONObject jsonElement = new JSONObject(json.getString("params"));
        String method = json.getString("method");

        switch (method) {
            case "participantJoined":
                this.eventManager.participantJoinedEvent(jsonElement);
                break;
            case "participantPublished":
                this.eventManager.participantPublishedEvent(jsonElement);
                break;
            case "participantLeft":
                this.eventManager.participantLeftEvent(jsonElement);
                break;
            // Some events get the whole message while others get only its parsed params, so
            // handlers differ in which level they read.
            case "sendMessage":
                this.eventManager.sendMessageEvent(json);
                break;
            case "iceCandidate":
                this.eventManager.iceCandidateEvent(jsonElement);
                break;
            case "mediaError":
                this.eventManager.mediaError(json);
                break;
            case "recordingStarted":
                // The flag is updated before the event manager is called, so sessionStartedEvent
                // already sees the new state.
                this.recording = true;
                this.eventManager.recordingStartedEvent(json);
                break;
            case "recordingStopped":
                this.recording = false;
                this.eventManager.recordingStoppedEvent(json);
                break;
            case "filterEventDispatched":
                this.eventManager.filterEventDispatched(json);
                break;
            case "streamPropertyChanged":
                this.eventManager.streamPropertyChanged(json);
                break;
            default:
                // Unknown methods are forwarded with their name rather than ignored.
                this.eventManager.undefined(method, json);
        }
    }

    /**
     * Sends a JSON-RPC 2.0 Request to the server
     *
     * @param method method to send.
     * @return the id of the request.
     */
    public int sendJson(String method) {
        return this.sendJson(method, new HashMap<String, String>());
    }

    /**
     * Sends a JSON-RPC 2.0 Request to the server.
     *
     * @param method method to send.
     * @param params parameters of the request.
     * @return the id of the request.
     */
    public synchronized int sendJson(String method, Map<String, String> params) {
        // The id is read here but the counter moves on only after the text has been handed to the
        // socket. The method is synchronized because the ping scheduler thread and callers on
        // other threads both send. Without the lock, two requests could read the same id and their
        // responses could not be told apart. If building the JSON fails, -1 is returned and no id
        // is used up.
        int id = this.RPC_ID.get();

        JSONObject json = new JSONObject();
        try {
            JSONObject jsonParams = new JSONObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                jsonParams.put(entry.getKey(), entry.getValue());
            }
            json.put("jsonrpc", "2.0");
            json.put("method", method);
            json.put("id", id);
            json.put("params", jsonParams);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException raised on sendJson", e);
            return -1;
        }

        this.websocket.sendText(json.toString());
        this.RPC_ID.incrementAndGet();
        return id;
    }

    /**
     * Sets the flag that indicates if the web socket connection has been cancelled.
     *
     * @param websocketCancelled <code>true</code> when the websocket is cancelled,
     *                           <code>false</code> otherwise.
     */
    public void setWebsocketCancelled(boolean websocketCancelled) {
        this.websocketCancelled = websocketCancelled;
    }

    /**
     * Disconnects from the websocket connection.
     */
    public void disconnect() {
        this.websocket.disconnect();
    }

    // ***********************************************
    // Redirected events
    // ***********************************************

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
        this.customListenerActions.onStateChanged(websocket, newState);
    }

    @Override
    public void onConnected(WebSocket ws, Map<String, List<String>> headers) throws Exception {
        Log.i(TAG, "Connected");
        // Pinging starts before joinRoom, and its first run has no initial delay on the scheduler
        // thread. So whether the first ping or joinRoom gets id 0 is not fixed. Only the
        // synchronized sendJson keeps the two ids distinct.
        this.pingMessageHandler();
        this.joinRoom();
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception {
        this.customListenerActions.onConnectError(websocket, cause);
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        ScheduledThreadPoolExecutor scheduler = this.pingScheduler;
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        this.customListenerActions.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
    }

    @Override
    public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onFrame(websocket, frame);
    }

    @Override
    public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onContinuationFrame(websocket, frame);
    }

    @Override
    public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onTextFrame(websocket, frame);
    }

    @Override
    public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onBinaryFrame(websocket, frame);
    }

    @Override
    public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onCloseFrame(websocket, frame);
    }

    @Override
    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onPingFrame(websocket, frame);
    }

    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onPongFrame(websocket, frame);
    }

    @Override
    public void onTextMessage(WebSocket websocket, byte[] data) throws Exception {
        this.customListenerActions.onTextMessage(websocket, data);
    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
        this.customListenerActions.onBinaryMessage(websocket, binary);
    }

    @Override
    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onSendingFrame(websocket, frame);
    }

    @Override
    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onFrameSent(websocket, frame);
    }

    @Override
    public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onFrameUnsent(websocket, frame);
    }

    @Override
    public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
        this.customListenerActions.onThreadCreated(websocket, threadType, thread);
    }

    @Override
    public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
        this.customListenerActions.onThreadStarted(websocket, threadType, thread);
    }

    @Override
    public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
        this.customListenerActions.onThreadStopping(websocket, threadType, thread);
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
        this.customListenerActions.onError(websocket, cause);
    }

    @Override
    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onFrameError(websocket, cause, frame);
    }

    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
        this.customListenerActions.onMessageError(websocket, cause, frames);
    }

    @Override
    public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
        this.customListenerActions.onMessageDecompressionError(websocket, cause, compressed);
    }

    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
        this.customListenerActions.onTextMessageError(websocket, cause, data);
    }

    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        this.customListenerActions.onSendError(websocket, cause, frame);
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
        this.customListenerActions.onUnexpectedError(websocket, cause);
    }

    @Override
    public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
        this.customListenerActions.handleCallbackError(websocket, cause);
    }

    @Override
    public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {
        this.customListenerActions.onSendingHandshake(websocket, requestLine, headers);
    }

    public void sessionStartedEvent(EventManager activity) {
        // The activity is told the session started only while no recording is in progress.
        if (!this.recording) {
            activity.sessionStarted();
        }
    }

    /**
     * Every 5 seconds it sends a ping message and sets next ping request id.
     */
    private void pingMessageHandler() {
        // Each call creates its own one-thread scheduler, kept so that it is shut down when the
        // connection is lost. Every onConnected therefore starts a separate ping loop.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        this.pingScheduler = scheduler;
        // With a fixed delay and an initial delay of 0, the first ping goes out at once. Each
        // later one follows 5 seconds after the previous run finishes.
        scheduler.scheduleWithFixedDelay(() -> {
            Map<String, String> params = new HashMap<>();
            // Only the first ping, while ID_PING is still -1, carries the interval: 5 * 1000 =
            // "5000" milliseconds. Later pings send empty params. If a send fails and returns -1,
            // the next ping sends the interval again.
            if (ID_PING.get() == -1) {
                params.put("interval", PING_MESSAGE_INTERVAL * 1000 + "");
            }
            ID_PING.set(sendJson("ping", params));
        }, 0, PING_MESSAGE_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * Build websocket address from OpenVidu server URL.
     *
     * @param url OpenVIdu URL
     * @return the websocket address
     */
    private String getWebSocketAddress(String url) {
        URL openviduUrl = null;
        try {
            openviduUrl = new URL(url);

            if (openviduUrl.getPort() > -1) {
                return "wss://" + openviduUrl.getHost() + ":" + openviduUrl.getPort() + "/openvidu";
            } else {
                return "wss://" + openviduUrl.getHost() + "/openvidu";
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Wrong URL", e);
            e.printStackTrace();
            // A malformed URL yields an empty address, which is passed unchanged to createSocket.
            return "";
        }
    }

    /**
     * Overrides {@link AsyncTask#doInBackground} method to take all needed steps
     * for web socket connection.
     */
    @Override
    protected Void doInBackground(Activity... activities) {
        try {

            WebSocketFactory factory = new WebSocketFactory();
            SSLContext context = SSLContext.getInstance("TLS");
            // Initialize the SSL context with the platform's default trust managers.
            context.init(null, null, new SecureRandom());

            factory.setSSLContext(context);

            // The socket exists only after this line, so disconnect and sendJson must not be
            // called before doInBackground has reached it.
            this.websocket = factory.createSocket(getWebSocketAddress(this.openviduUrl));
            // The listener is registered before connect so that onConnected, which starts pinging
            // and joins the room, is delivered.
            this.websocket.addListener(this);
            // This runs on the AsyncTask background thread. A failure here only logs and marks the
            // connection as cancelled.
            this.websocket.connect();

        } catch (KeyManagementException | NoSuchAlgorithmException | IOException | WebSocketException e) {
            Log.e("WebSocket error", e.getMessage());
            this.websocketCancelled = true;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        this.customListenerActions.onProgressUpdate(values);
    }
}
