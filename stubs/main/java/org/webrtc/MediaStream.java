// Stand-in for the WebRTC media engine's media stream (org.webrtc, old 1.0 API; the newer API only names it in PeerConnection.Observer).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A stream of video and audio tracks. */
public class MediaStream {

    public final List<VideoTrack> videoTracks = new ArrayList<>();
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public void dispose() {
        videoTracks.clear();
        audioTracks.clear();
    }
}
