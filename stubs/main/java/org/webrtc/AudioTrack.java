// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
