// Stand-in for the WebRTC media engine's media track (org.webrtc, old 1.0 and newer API).
package org.webrtc;

/** A track: its id, kind and whether it is enabled; a disposed track is disabled. */
public abstract class MediaStreamTrack {

    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        enabled = false;
    }
}
