// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): the GL context shared by renderers (none is needed here).
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
