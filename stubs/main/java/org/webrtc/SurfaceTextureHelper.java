// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): the capture thread's helper (no GL texture here).
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
