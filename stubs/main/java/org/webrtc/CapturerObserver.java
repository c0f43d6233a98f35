// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): where a capturer hands its frames.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
