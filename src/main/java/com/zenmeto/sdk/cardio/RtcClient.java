/*
 * Base of the signalling channel: a subclass connects and disconnects, implements send, and hands
 * every incoming JSON object to onMessage. The base builds each outgoing message from SDP, ICE
 * candidates or a user id, and parses incoming messages into calls on the RtcClientEvents given at
 * construction. JSON failures while building a candidate message or parsing any incoming one go to
 * onChannelError, while failures building SDP or user messages become IllegalStateException.
 */
package com.zenmeto.sdk.cardio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The signalling channel of the video selfie: joins the room, carries SDP and ICE both ways, starts
 * and stops the recording, keeps the session alive and hears the verification. Messages are JSON
 * objects with a "type": offer, answer, candidate, remove-candidates, start-recording,
 * stop-recording, keep-alive going out; the same SDP/ICE types plus recording-started,
 * recording-stopped, verification, bye and error coming in.
 */
public abstract class RtcClient {

    /** Where to sign in: the server's base URL, the room, and the query appended to the join. */
    public static class ConnectionParams {
        public final String roomUrl;
        public final String roomId;
        public final boolean loopback;
        public final String urlParameters;

        public ConnectionParams(String roomUrl, String roomId, boolean loopback, String urlParameters) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
            this.urlParameters = urlParameters;
        }
    }

    /** What joining the room gave: ICE servers, whether this side offers, and any offer and candidates waiting. */
    public static class SignalingParams {
        public final List<String> iceServers;
        /**
         * True when this side sends the offer; PeerConnectionClient reads it to decide when queued
         * candidates are added.
         */
        public final boolean initiator;
        public final String clientId;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParams(List<String> iceServers, boolean initiator, String clientId,
                               SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.clientId = clientId;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    public interface RtcClientEvents {
        void onConnectedToRoom(SignalingParams params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        void onChannelClose();

        void onChannelError(String description);

        void onStartRecording(boolean success, String message);

        void onStopRecording(boolean success, String message);

        void onVerificationOk();

        void onVerificationFailed();
    }

    protected final RtcClientEvents events;

    protected RtcClient(RtcClientEvents events) {
        this.events = events;
    }

    public abstract void connectToRoom(ConnectionParams connectionParameters, String token);

    public abstract void disconnectFromRoom();

    /** Sends one message on the channel. */
    protected abstract void send(JSONObject message);

    public void sendOfferSdp(SessionDescription sdp) {
        // Offer and answer share one builder, and the type comes from the description itself, so
        // an answer yields "type": "answer" whichever method is called.
        send(sdpMessage(sdp));
    }

    public void sendAnswerSdp(SessionDescription sdp) {
        send(sdpMessage(sdp));
    }

    public void sendLocalIceCandidate(IceCandidate candidate) {
        try {
            // The candidate's fields and its type sit flat in one object.
            send(candidateJson(candidate).put("type", "candidate"));
        } catch (JSONException e) {
            events.onChannelError(e.toString());
        }
    }

    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        try {
            // All removals go in one message; an empty array still sends a message with no
            // candidates.
            JSONArray array = new JSONArray();
            for (IceCandidate candidate : candidates) {
                // Entries carry only label, id and candidate, with no type of their own.
                array.put(candidateJson(candidate));
            }
            send(new JSONObject().put("type", "remove-candidates").put("candidates", array));
        } catch (JSONException e) {
            events.onChannelError(e.toString());
        }
    }

    public void startRecording(String userId) {
        send(userMessage("start-recording", userId));
    }

    public void stopRecording(String userId) {
        send(userMessage("stop-recording", userId));
    }

    public void sendKeepAlive(String userId) {
        send(userMessage("keep-alive", userId));
    }

    private JSONObject userMessage(String type, String userId) {
        try {
            // A JSONException here is rethrown unchecked, so callers of start, stop or keep-alive
            // see IllegalStateException.
            return new JSONObject().put("type", type).put("uid", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject sdpMessage(SessionDescription sdp) {
        try {
            return new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static JSONObject candidateJson(IceCandidate candidate) throws JSONException {
        // Label holds the m-line index and id the mid; toCandidate reads the same keys, so the two
        // round-trip.
        return new JSONObject().put("label", candidate.sdpMLineIndex).put("id", candidate.sdpMid)
                .put("candidate", candidate.sdp);
    }

    protected static IceCandidate toCandidate(JSONObject json) throws JSONException {
        // getString and getInt throw JSONException on a missing key or a value they cannot read,
        // which onMessage reports as malformed.
        return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    /** An offer or answer message as a SessionDescription. */
    protected static SessionDescription toSdp(JSONObject json) throws JSONException {
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(json.getString("type")),
                json.getString("sdp"));
    }

    /** Hands one incoming message to the events. */
    protected void onMessage(JSONObject message) {
        try {
            // A missing type falls to the default case and is reported as an unexpected message.
            String type = message.optString("type");
            switch (type) {
                case "offer":
                case "answer":
                    events.onRemoteDescription(toSdp(message));
                    break;
                case "candidate":
                    events.onRemoteIceCandidate(toCandidate(message));
                    break;
                case "remove-candidates": {
                    JSONArray array = message.getJSONArray("candidates");
                    List<IceCandidate> candidates = new ArrayList<>();
                    // Any malformed entry throws before events are called, so a removal is applied
                    // whole or not at all.
                    for (int i = 0; i < array.length(); i++) {
                        candidates.add(toCandidate(array.getJSONObject(i)));
                    }
                    events.onRemoteIceCandidatesRemoved(candidates.toArray(new IceCandidate[0]));
                    break;
                }
                case "recording-started":
                    // A missing ok reads as false, so it counts as failure, and an absent msg
                    // reads as empty.
                    events.onStartRecording(message.optBoolean("ok"), message.optString("msg"));
                    break;
                case "recording-stopped":
                    events.onStopRecording(message.optBoolean("ok"), message.optString("msg"));
                    break;
                case "verification":
                    // Only an explicit true ok counts as verified; anything else, a missing ok
                    // included, fails.
                    if (message.optBoolean("ok")) {
                        events.onVerificationOk();
                    } else {
                        events.onVerificationFailed();
                    }
                    break;
                case "bye":
                    // Only the peer's bye closes the channel.
                    events.onChannelClose();
                    break;
                case "error":
                    events.onChannelError(message.optString("msg"));
                    break;
                default:
                    events.onChannelError("Unexpected message: " + message);
                    break;
            }
        } catch (JSONException e) {
            // Parse failures are reported on the channel rather than thrown to the subclass.
            events.onChannelError("Malformed message: " + e);
        }
    }
}
