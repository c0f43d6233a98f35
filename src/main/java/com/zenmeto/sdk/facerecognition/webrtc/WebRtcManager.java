package com.zenmeto.sdk.facerecognition.webrtc;

import com.zenmeto.sdk.model.Logger;

/**
 * Readiness of the WebRTC engine for a new call: a call may start once the previous call's peer
 * connection has closed (it closes off the main thread after its screen ends, e.g. before a retry).
 */
public class WebRtcManager {

    private static final String TAG = WebRtcManager.class.getSimpleName();
    /** Longest wait for the previous connection to close, in milliseconds. */
    private static final long CLOSE_TIMEOUT = 5000;

    private static WebRtcManager instance;

    private boolean peerConnectionClosed = true;

    public static synchronized WebRtcManager getInstance() {
        if (instance == null) {
            instance = new WebRtcManager();
        }
        return instance;
    }

    public synchronized void setPeerConnectionClosed(boolean closed) {
        peerConnectionClosed = closed;
        notifyAll();
    }

    private synchronized void awaitClosed() throws InterruptedException {
        long end = System.currentTimeMillis() + CLOSE_TIMEOUT;
        while (!peerConnectionClosed && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        if (!peerConnectionClosed) {
            Logger.getInstance().warn(TAG, "previous peer connection still open");
        }
    }

    /** Tells the listener, from a worker thread, once a new call can start. */
    public static void init(final WebRtcListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getInstance().awaitClosed();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                listener.onInitialized();
            }
        }, "webrtc-init").start();
    }
}
