/*
 * Callbacks for signaling notifications: setWebSocket supplies the CustomWebSocketSelfie, and each
 * notification method then receives its parameters as a JSONObject and may throw JSONException.
 */
package com.zenmeto.onboarding.webrtc.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public interface EventManagerSelfie {

    /**
     * EventManagerImplSelfie reads the session through this websocket, so it must be set before
     * any events arrive.
     */
    void setWebSocket(CustomWebSocketSelfie webSocket);

    void iceCandidateEvent(JSONObject params) throws JSONException;

    void participantJoinedEvent(JSONObject params) throws JSONException;

    void participantPublishedEvent(JSONObject params) throws JSONException;

    void participantLeftEvent(JSONObject params) throws JSONException;

    void recordingStartedEvent(JSONObject params) throws JSONException;

    void recordingStoppedEvent(JSONObject params) throws JSONException;

    void sendMessageEvent(JSONObject params) throws JSONException;

    void streamPropertyChanged(JSONObject params) throws JSONException;

    void filterEventDispatched(JSONObject params) throws JSONException;

    void mediaError(JSONObject params) throws JSONException;

    /**
     * Receives notifications that have no dedicated method, with the method name passed alongside
     * its parameters.
     */
    void undefined(String method, JSONObject params) throws JSONException;

    /**
     * The only callback that takes no parameters and throws no JSONException.
     */
    void sessionStarted();
}
