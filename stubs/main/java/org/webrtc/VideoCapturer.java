// Stand-in for the WebRTC media engine's video capturer interface (org.webrtc, old 1.0 and newer API).
package org.webrtc;

import android.content.Context;

/** A source of camera frames, handed to a VideoSource through its CapturerObserver. */
public interface VideoCapturer {

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
