// Stand-in for the WebRTC media engine's audio track (org.webrtc, old 1.0 and newer API).
package org.webrtc;

/** An audio track, of a local stream or added to a peer connection on its own. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "audio";
    }
}
