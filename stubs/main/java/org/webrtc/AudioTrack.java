// Stand-in for the WebRTC media engine's audio track (org.webrtc, old 1.0 API).
package org.webrtc;

/** The audio track of a local stream. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "audio";
    }
}
