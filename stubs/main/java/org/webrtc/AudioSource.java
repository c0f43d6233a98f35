// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a microphone source.
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
