package com.zenmeto.onboarding.webrtc.websocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface to manage client's session events from OpenVidu server.
 */
public interface EventManager {

    /**
     * Invoked on a filterEventDispatched event.
     *
     * @param jsonEvent the server json message.
     */
    void filterEventDispatched(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked on an iceCandidate event.
     *
     * @param jsonEvent the server json message.
     */
    void iceCandidateEvent(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked on a mediaError event.
     *
     * @param jsonEvent the server json message.
     */
    void mediaError(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked on a participantJoined event.
     *
     * @param jsonEvent the server json message.
     */
    void participantJoinedEvent(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked on a participantLeft event.
     *
     * @param jsonEvent the server json message.
     */
    void participantLeftEvent(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked on a participantPublished event.
     *
     * @param jsonEvent the server json message.
     */
    void participantPublishedEvent(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked on a recordingStarted event.
     *
     * @param jsonEvent the server json message.
     */
    void recordingStartedEvent(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked on a recordingStopped event.
     *
     * @param jsonEvent the server json message.
     */
    void recordingStoppedEvent(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked on a sendMessage event.
     *
     * @param jsonEvent the server json message.
     */
    void sendMessageEvent(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked on an event with an unknown method.
     *
     * @param method    the event method.
     * @param jsonEvent the server json message.
     */
    void undefined(String method, JSONObject jsonEvent) throws JSONException;

    /**
     * Sets web socket for use into class.
     *
     * @param webSocket the web socket.
     */
    void setWebSocket(CustomWebSocketSelfie webSocket);

    /**
     * Invoked on a streamPropertyChanged event.
     *
     * @param jsonEvent the server json message.
     */
    void streamPropertyChanged(JSONObject jsonEvent) throws JSONException;

    /**
     * Invoked when the session has started.
     */
    void sessionStarted();
}
