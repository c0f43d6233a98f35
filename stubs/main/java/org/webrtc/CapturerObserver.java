// Stand-in for the WebRTC media engine's capturer observer (org.webrtc, old 1.0 and newer API): where a capturer hands its frames.
package org.webrtc;

/** Receives a capturer's state and frames (a video source's). */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
