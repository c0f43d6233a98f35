/*
 * Handles signaling notifications for a session with a single local participant, each arriving as
 * a JSONObject. iceCandidateEvent is the only handler that changes state. It builds a candidate
 * from the parameters, checks the sender against the local participant of the session reached
 * through the websocket, and either adds the candidate to that participant's PeerConnection or
 * stores it in the participant's list, depending on the signaling state. The other handlers log,
 * and an unknown method throws JSONException. setWebSocket must come before the first ICE
 * candidate.
 */
package com.zenmeto.onboarding.webrtc.websocket;

import android.util.Log;

import com.zenmeto.onboarding.webrtc.openvidu.Participant;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public class EventManagerImpl implements EventManager {
    /**
     * Shared log tag; the closed-connection message in iceCandidateEvent uses a separate literal
     * tag.
     */
    protected final String TAG = "GenericEventManager";

    /**
     * Null until setWebSocket is called; iceCandidateEvent dereferences it without a check.
     */
    CustomWebSocketSelfie webSocket;

    public EventManagerImpl() {

    }

    @Override
    public void setWebSocket(CustomWebSocketSelfie webSocket) {
        this.webSocket = webSocket;
    }

    @Override
    public void iceCandidateEvent(JSONObject params) throws JSONException {
        // Collect all ICE Candidates
        IceCandidate candidate = new IceCandidate(params.getString("sdpMid"),
                params.getInt("sdpMLineIndex"), params.getString("candidate"));

        // A missing field here or in the candidate throws JSONException and leaves the participant
        // untouched.
        String senderConnectionId = params.getString("senderConnectionId");

        Participant participant;
        String localConnectionId = webSocket.session.getLocalParticipant().getConnectionId();
        // Candidates from any sender other than the local connection are dropped after logging; if
        // the local id were null, equals would throw NullPointerException.
        if (!localConnectionId.equals(senderConnectionId)) {
            participant = null;
        } else {
            participant = webSocket.session.getLocalParticipant();
        }

        // Only the local participant is expected; ignore candidates of any other sender
        if (participant == null) {
            Log.e(TAG, "ICE candidate for unknown participant: " + senderConnectionId);
            return;
        }

        PeerConnection peerConnection = participant.getPeerConnection();
        // Whether the candidate can be applied now depends on the signaling state and on whether a
        // remote description exists.
        switch (peerConnection.signalingState()) {
            case CLOSED:
                // A closed PeerConnection drops the candidate: it is neither applied nor stored.
                Log.e("saveIceCandidate error", "PeerConnection object is closed");
                break;
            case STABLE:
                // STABLE with a remote description adds the candidate at once; STABLE without one
                // stores it in the list.
                if (peerConnection.getRemoteDescription() != null) {
                    participant.getPeerConnection().addIceCandidate(candidate);
                } else {
                    participant.getIceCandidateList().add(candidate);
                }
                break;
            default:
                // Every remaining state keeps the candidate in the participant's list rather than
                // applying it.
                participant.getIceCandidateList().add(candidate);
                break;
        }
    }

    @Override
    public void participantJoinedEvent(JSONObject params) throws JSONException {
        // Join, publish and leave notifications are only logged as errors.
        Log.e(TAG, "There is annother participant and it shouldn't be in DOB-OPENVIDU CASE");
    }

    @Override
    public void participantPublishedEvent(JSONObject params) throws JSONException {
        Log.e(TAG, "There is annother participant and it shouldn't be in DOB-OPENVIDU CASE");
    }

    @Override
    public void participantLeftEvent(JSONObject params) throws JSONException {
        Log.e(TAG, "another participant left  and it shouldn't be in DOB-OPENVIDU CASE");
    }

    @Override
    public void recordingStartedEvent(JSONObject params) throws JSONException {
        Log.i(TAG, "recordingStartedEvent: " + params.toString());
    }

    @Override
    public void recordingStoppedEvent(JSONObject params) throws JSONException {
        Log.i(TAG, "recordingStoppedEvent: " + params.toString());
    }

    @Override
    public void sendMessageEvent(JSONObject params) throws JSONException {
        Log.i(TAG, "sendMessageEvent: " + params.toString());
    }

    @Override
    public void streamPropertyChanged(JSONObject params) throws JSONException {
        Log.i(TAG, "streamPropertyChanged: " + params.toString());
    }

    @Override
    public void filterEventDispatched(JSONObject params) throws JSONException {
        Log.i(TAG, "filterEventDispatched: " + params.toString());
    }

    @Override
    public void mediaError(JSONObject params) throws JSONException {
        Log.i(TAG, "mediaError: " + params.toString());
    }

    @Override
    public void undefined(String method, JSONObject params) throws JSONException {
        // Reached for method names with no handler; the thrown JSONException includes the name.
        throw new JSONException("Unknown method: " + method);
    }

    @Override
    public void sessionStarted() {
        // Only logs; no session state is changed.
        Log.i(TAG, "sessionStartedEvent (not implemented)");
    }
}
