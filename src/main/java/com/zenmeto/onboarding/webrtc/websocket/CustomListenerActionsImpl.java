/*
 * Implements every CustomListenerActions method by writing only the callback's name at info level
 * under one tag. No argument is logged, and no method throws, so a connect error, a disconnect or
 * a failed send produces a log line and nothing else. Replacing a method here changes what the
 * screen-less websocket does for that event.
 */
package com.zenmeto.onboarding.webrtc.websocket;

import android.util.Log;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.List;

/** The websocket's default listener actions when its screen gives none: each callback is logged. */
public class CustomListenerActionsImpl implements CustomListenerActions {
    /**
     * One shared tag, so a single logcat filter shows the order in which the callbacks fired.
     */
    private static final String TAG = "CustomListenerActions";

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) {
        // The new state is not logged, so the log shows only that a change happened.
        Log.i(TAG, "onStateChanged");
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException cause) {
        // A connect failure ends here without being rethrown, so nothing else hears of it through
        // this default.
        Log.i(TAG, "onConnectError");
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
        // Logs the same line whichever side closed the connection.
        Log.i(TAG, "onDisconnected");
    }

    @Override
    public void onFrame(WebSocket websocket, WebSocketFrame frame) {
        // Runs for every received frame, so each frame adds this line on top of the line from its
        // type-specific callback.
        Log.i(TAG, "onFrame");
    }

    @Override
    public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) {
        Log.i(TAG, "onContinuationFrame");
    }

    @Override
    public void onTextFrame(WebSocket websocket, WebSocketFrame frame) {
        Log.i(TAG, "onTextFrame");
    }

    @Override
    public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) {
        Log.i(TAG, "onBinaryFrame");
    }

    @Override
    public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) {
        Log.i(TAG, "onCloseFrame");
    }

    @Override
    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
        Log.i(TAG, "onPingFrame");
    }

    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
        Log.i(TAG, "onPongFrame");
    }

    @Override
    public void onTextMessage(WebSocket websocket, byte[] data) {
        // The byte-array payload is neither decoded nor logged.
        Log.i(TAG, "onTextMessage");
    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) {
        Log.i(TAG, "onBinaryMessage");
    }

    @Override
    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {
        Log.i(TAG, "onSendingFrame");
    }

    @Override
    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {
        // With onSendingFrame, this brackets each outgoing frame in the log; a frame that never
        // goes out shows onFrameUnsent instead.
        Log.i(TAG, "onFrameSent");
    }

    @Override
    public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) {
        Log.i(TAG, "onFrameUnsent");
    }

    @Override
    public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) {
        // The three thread callbacks log once for each websocket thread, with no thread name.
        Log.i(TAG, "onThreadCreated");
    }

    @Override
    public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) {
        Log.i(TAG, "onThreadStarted");
    }

    @Override
    public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) {
        Log.i(TAG, "onThreadStopping");
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) {
        // Errors are logged at info level, like every other callback, and without their cause.
        Log.i(TAG, "onError");
    }

    @Override
    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
        Log.i(TAG, "onFrameError");
    }

    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) {
        Log.i(TAG, "onMessageError");
    }

    @Override
    public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) {
        Log.i(TAG, "onMessageDecompressionError");
    }

    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
        Log.i(TAG, "onTextMessageError");
    }

    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
        Log.i(TAG, "onSendError");
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
        Log.i(TAG, "onUnexpectedError");
    }

    @Override
    public void handleCallbackError(WebSocket websocket, Throwable cause) {
        // An exception thrown by another callback ends with this line, with no stack trace.
        Log.i(TAG, "handleCallbackError");
    }

    @Override
    public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) {
        // Neither the request line nor the headers are logged, so no handshake header value
        // reaches the log.
        Log.i(TAG, "onSendingHandshake");
    }

    @Override
    public void onProgressUpdate(Void... progress) {
        // Accepts any number of null arguments and ignores them.
        Log.i(TAG, "onProgressUpdate");
    }
}
