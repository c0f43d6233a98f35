// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): the sending side of a transceiver.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() { return track; }
}
