// Stand-in for the WebRTC media engine's EGL context holder (org.webrtc, old 1.0 and newer API); there is no GL on this JVM.
package org.webrtc;

/** An EGL context shared by the renderers; here a plain token that knows whether it was released. */
public class EglBase {

    /** The shareable part of an EglBase. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
