/*
 * Each method has the same parameters as the WebSocketListener callback of the same name in
 * nv-websocket-client. Every method but onProgressUpdate may throw any Exception, as the library's
 * callbacks may. An implementation can therefore take each library callback with its original
 * arguments.
 */
package com.zenmeto.onboarding.webrtc.websocket;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.List;

/**
 * The websocket callbacks the OpenVidu websocket hands on to its screen: every WebSocketListener
 * callback but onConnected and onTextMessage(String), which the websocket handles itself, and the
 * task's progress updates.
 */
public interface CustomListenerActions {
    /**
     * Called with each new connection state, such as CONNECTING, OPEN, CLOSING or CLOSED.
     */
    void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception;
    void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception;
    /**
     * closedByServer is true when the server started the closing.
     */
    void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception;
    /**
     * Called for every received frame, in addition to the callback for that frame's type below.
     */
    void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    /**
     * The payload of a text message, as raw bytes.
     */
    void onTextMessage(WebSocket websocket, byte[] data) throws Exception;
    void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception;
    /**
     * onSendingFrame comes before a frame is written. onFrameSent follows once it is written, or
     * onFrameUnsent if it never is.
     */
    void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception;
    void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception;
    /**
     * These three follow the lifecycle of each thread the websocket starts for connecting, reading
     * and writing.
     */
    void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception;
    void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception;
    void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception;
    /**
     * General error callback. The more specific callbacks below name the frame, message or send
     * that failed.
     */
    void onError(WebSocket websocket, WebSocketException cause) throws Exception;
    void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception;
    void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception;
    void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception;
    void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception;
    void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception;
    void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception;
    /**
     * Called when one of the listener's own callbacks throws.
     */
    void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception;
    /**
     * Receives the request line and headers of the opening handshake before it is sent.
     */
    void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception;
    /**
     * Not a WebSocketListener method. Its Void arguments can only be null, so it signals that
     * progress happened but not how much.
     */
    void onProgressUpdate(Void... progress);
}
