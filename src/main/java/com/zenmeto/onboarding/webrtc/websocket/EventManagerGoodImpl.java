/*
 * Handles the server's signaling notifications for a session that has only a local participant,
 * each arriving as a JSONObject through one of the interface methods. ICE candidates are the only
 * notifications acted on. Each one is built from the parameters and matched against the local
 * participant's connection id, read through the websocket given to setWebSocket. It is then either
 * applied to that participant's PeerConnection or stored in its candidate list, depending on the
 * signaling state. Participant notifications are logged as errors, the other notifications are
 * logged, and an unknown method raises a JSONException.
 */
package com.zenmeto.onboarding.webrtc.websocket;

import android.util.Log;

import com.zenmeto.onboarding.webrtc.openvidu.ParticipantGood;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public class EventManagerGoodImpl implements EventManagerGood {
    /**
     * Log tag used by every handler here except the closed-connection message in
     * iceCandidateEvent, which passes its own tag.
     */
    protected final String TAG = "GenericEventManager";

    /**
     * Gives access to the session and, through it, the local participant; it stays null until
     * setWebSocket, so an ICE candidate arriving earlier throws NullPointerException.
     */
    CustomWebSocketGood webSocket;

    public EventManagerGoodImpl() {

    }

    @Override
    public void setWebSocket(CustomWebSocketGood webSocket) {
        this.webSocket = webSocket;
    }

    @Override
    public void iceCandidateEvent(JSONObject params) throws JSONException {
        // Collect all ICE Candidates
        IceCandidate candidate = new IceCandidate(params.getString("sdpMid"),
                params.getInt("sdpMLineIndex"), params.getString("candidate"));

        // As with the three candidate fields above, a missing key throws JSONException out of the
        // method before anything is stored.
        String senderConnectionId = params.getString("senderConnectionId");

        ParticipantGood participant;
        String localConnectionId = webSocket.sessionGood.getLocalParticipant().getConnectionId();
        // Only a sender id equal to the local connection id is accepted; for example, sender "abc"
        // against local "xyz" leads to the log-and-return below.
        if (!localConnectionId.equals(senderConnectionId)) {
            participant = null;
        } else {
            participant = webSocket.sessionGood.getLocalParticipant();
        }

        // Only the local participant is expected; ignore candidates of any other sender
        if (participant == null) {
            Log.e(TAG, "ICE candidate for unknown participant: " + senderConnectionId);
            return;
        }

        PeerConnection peerConnection = participant.getPeerConnection();
        // A candidate is applied directly only when a remote description is already set; in other
        // states it is kept in the participant's list instead.
        switch (peerConnection.signalingState()) {
            case CLOSED:
                Log.e("saveIceCandidate error", "PeerConnection object is closed");
                break;
            case STABLE:
                // STABLE before any remote description has been set still stores the candidate
                // rather than applying it.
                if (peerConnection.getRemoteDescription() != null) {
                    participant.getPeerConnection().addIceCandidate(candidate);
                } else {
                    participant.getIceCandidateList().add(candidate);
                }
                break;
            // Any other state, such as one with an offer still pending, stores the candidate in
            // the list.
            default:
                participant.getIceCandidateList().add(candidate);
                break;
        }
    }

    @Override
    public void participantJoinedEvent(JSONObject params) throws JSONException {
        // The participant events only log an error and change no state.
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
        // Any method without its own handler ends here; the exception carries the method name to
        // whatever dispatched it.
        throw new JSONException("Unknown method: " + method);
    }

}
