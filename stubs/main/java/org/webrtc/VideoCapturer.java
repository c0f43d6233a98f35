// Stand-in for the WebRTC media engine's video capturer interface (org.webrtc, old 1.0 API).
package org.webrtc;

import android.content.Context;

/** A source of camera frames, handed to a VideoSource through its CapturerObserver. */
public interface VideoCapturer {

    /** Receives the captured frames. */
    interface CapturerObserver {
        void onCapturerStarted(boolean success);

        void onCapturerStopped();

        /** An NV21 picture of width x height, to be shown rotated by rotation degrees. */
        void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp);
    }

    void initialize(Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
