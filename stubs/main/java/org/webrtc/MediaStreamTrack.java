// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a media track, known by its id.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() { return id; }
    public String kind() { return this instanceof VideoTrack ? "video" : "audio"; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() { enabled = false; }
}
