// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): renderer callbacks.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
