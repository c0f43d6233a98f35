// Stand-in for the WebRTC media engine's audio source (org.webrtc, old 1.0 and newer API); no audio is captured on this JVM.
package org.webrtc;

/** The microphone's source; here it only holds its constraints. */
public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
    }
}
