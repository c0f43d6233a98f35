// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a receiver of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
