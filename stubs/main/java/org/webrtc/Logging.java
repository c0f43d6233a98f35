// Stand-in for the WebRTC media engine's logging (org.webrtc, old 1.0 API), whose native library cannot load on this JVM.
package org.webrtc;

/** WebRTC's log: lines go to android.util.Log. */
public class Logging {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
