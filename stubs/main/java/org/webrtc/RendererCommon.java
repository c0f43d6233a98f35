// Stand-in for the WebRTC media engine's renderer helpers (org.webrtc, old 1.0 and newer API).
package org.webrtc;

/** What renderers share: how a frame is scaled into the view, and the renderer's events. */
public class RendererCommon {

    public enum ScalingType {SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED}

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
