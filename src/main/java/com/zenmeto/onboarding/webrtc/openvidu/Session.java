/*
 * Owns the PeerConnectionFactory, initialising WebRTC for the whole process in its constructor. It
 * is the PeerConnection.Observer of each peer connection it creates. createOfferForPublishing
 * needs the local participant, that participant's peer connection and the websocket to be set
 * first. leaveSession undoes the setup: the websocket first, then the participant's peer
 * connection and capture resources, then the factory.
 */
package com.zenmeto.onboarding.webrtc.openvidu;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.zenmeto.onboarding.webrtc.observers.CustomSdpObserver;
import com.zenmeto.onboarding.webrtc.websocket.CustomWebSocketSelfie;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * An OpenVidu session this device publishes to: the session id and token from the join, the
 * local participant, its peer connection and the websocket that signals for it.
 */
public class Session implements PeerConnection.Observer {

    private static final String TAG = "Session";

    private final String id;
    private final String token;
    private final PeerConnectionFactory peerConnectionFactory;
    private LocalParticipant localParticipant;
    private CustomWebSocketSelfie websocket;

    public Session(String id, String token, Activity activity) {
        this.id = id;
        this.token = token;
        // initialize must run before the factory is built, and it applies to the whole process.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(activity.getApplicationContext()).createInitializationOptions());
        peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    /** viewsContainer would hold remote participants' views; none join a publishing session. */
    public Session(String id, String token, View viewsContainer, Activity activity) {
        this(id, token, activity);
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public void setLocalParticipant(LocalParticipant localParticipant) {
        this.localParticipant = localParticipant;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    public CustomWebSocketSelfie getWebSocket() {
        return websocket;
    }

    public void setWebSocket(CustomWebSocketSelfie websocket) {
        this.websocket = websocket;
    }

    /** The joinRoom result may name a TURN server (coturnIp) for the connection. */
    public PeerConnection createLocalPeerConnection(JSONObject joinResult) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // A missing or empty coturnIp leaves the ICE server list empty, so only host candidates
        // are gathered.
        String coturnIp = joinResult.optString("coturnIp", "");
        if (!coturnIp.isEmpty()) {
            // With coturnIp set to host, the URL is turn:host:3478, 3478 being the standard TURN
            // port. No username or password is set.
            iceServers.add(PeerConnection.IceServer.builder("turn:" + coturnIp + ":3478").createIceServer());
        }
        // This session is the observer, so the connection's ICE candidates reach onIceCandidate
        // below.
        return peerConnectionFactory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), this);
    }

    /** Creates the offer, sets it as local description and publishes it. */
    public void createOfferForPublishing(MediaConstraints constraints) {
        // The offer goes to the websocket only after setLocalDescription succeeds. A failure at
        // either step is only logged by CustomSdpObserver.
        final PeerConnection peerConnection = localParticipant.getPeerConnection();
        peerConnection.createOffer(new CustomSdpObserver("createOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                super.onCreateSuccess(sdp);
                peerConnection.setLocalDescription(new CustomSdpObserver("createOffer_setLocalDescription") {
                    @Override
                    public void onSetSuccess() {
                        super.onSetSuccess();
                        // websocket is read when this callback fires, not when the offer was
                        // requested.
                        websocket.publishVideo(sdp);
                    }
                }, sdp);
            }
        }, constraints);
    }

    public void leaveSession() {
        if (websocket != null) {
            websocket.setWebsocketCancelled(true);
            websocket.leaveRoom();
        }
        if (localParticipant != null) {
            localParticipant.dispose();
        }
        // The factory is disposed last, after the peer connection it built has been closed, and
        // the session cannot be used afterwards.
        peerConnectionFactory.dispose();
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        if (websocket != null) {
            // Each candidate is sent with the local participant's connection id. Candidates
            // gathered before a websocket is set are not sent.
            websocket.onIceCandidate(candidate, localParticipant.getConnectionId());
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.d(TAG, "onSignalingChange " + newState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.d(TAG, "onIceConnectionChange " + newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {}

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {}

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

    @Override
    public void onAddStream(MediaStream stream) {}

    @Override
    public void onRemoveStream(MediaStream stream) {}

    @Override
    public void onDataChannel(DataChannel dataChannel) {}

    @Override
    public void onRenegotiationNeeded() {}

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
}
