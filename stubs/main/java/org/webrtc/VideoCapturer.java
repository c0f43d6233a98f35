// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a source of camera frames.
package org.webrtc;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context context, CapturerObserver capturerObserver);
    void startCapture(int width, int height, int framerate);
    void stopCapture() throws InterruptedException;
    void dispose();
}
