/*
 * Receives signaling notifications for a selfie session through the EventManagerSelfie callbacks,
 * each with its parameters as a JSONObject. setWebSocket supplies the CustomWebSocketSelfie, whose
 * session gives the local participant. iceCandidateEvent keeps a candidate only when its sender is
 * that participant. The candidate is then added to the PeerConnection, stored in the participant's
 * candidate list, or dropped, according to the signaling state. All other notifications are
 * logged, except unknown methods, which throw JSONException.
 */
package com.zenmeto.onboarding.webrtc.websocket;

import android.util.Log;

import com.zenmeto.onboarding.webrtc.openvidu.ParticipantSelfie;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public class EventManagerImplSelfie implements EventManagerSelfie {
    /**
     * Tag for this class's log output, apart from the closed-connection log in iceCandidateEvent.
     */
    protected final String TAG = "GenericEventManager";

    /**
     * Must be set through setWebSocket before iceCandidateEvent runs, otherwise reading the
     * session throws NullPointerException.
     */
    CustomWebSocketSelfie webSocket;

    public EventManagerImplSelfie() {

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

        // A missing sdpMid, sdpMLineIndex, candidate or senderConnectionId key throws
        // JSONException before any state changes.
        String senderConnectionId = params.getString("senderConnectionId");

        ParticipantSelfie participant;
        String localConnectionId = webSocket.session.getLocalParticipant().getConnectionId();
        // Any sender other than the local participant is treated as unknown and its candidate is
        // ignored after an error log.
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
        // CLOSED drops the candidate, STABLE with a remote description applies it, and every other
        // case stores it in the participant's list.
        switch (peerConnection.signalingState()) {
            case CLOSED:
                Log.e("saveIceCandidate error", "PeerConnection object is closed");
                break;
            case STABLE:
                // Without a remote description the PeerConnection cannot use the candidate yet, so
                // it is stored.
                if (peerConnection.getRemoteDescription() != null) {
                    participant.getPeerConnection().addIceCandidate(candidate);
                } else {
                    participant.getIceCandidateList().add(candidate);
                }
                break;
            default:
                // States with a pending offer or answer also store the candidate.
                participant.getIceCandidateList().add(candidate);
                break;
        }
    }

    @Override
    public void participantJoinedEvent(JSONObject params) throws JSONException {
        // Other participants are not expected, so these three notifications are only logged as
        // errors.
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
        // The recording, message, property, filter and media error notifications only log their
        // parameters at info level.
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
        // Throws for any method name that has no handler, so it surfaces as a JSONException to the
        // dispatcher.
        throw new JSONException("Unknown method: " + method);
    }

    @Override
    public void sessionStarted() {
        // Only logs and has no other effect.
        Log.i(TAG, "sessionStartedEvent (not implemented)");
    }

}
