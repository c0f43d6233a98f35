// Stand-in for the WebRTC media engine's RTP sender (org.webrtc, old 1.0 and newer API).
package org.webrtc;

/** Sends one local track; its parameters hold the bitrate cap. */
public class RtpSender {

    private final MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    public MediaStreamTrack track() {
        return track;
    }

    public synchronized RtpParameters getParameters() {
        RtpParameters copy = new RtpParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            RtpParameters.Encoding e = new RtpParameters.Encoding();
            e.active = encoding.active;
            e.maxBitrateBps = encoding.maxBitrateBps;
            copy.encodings.add(e);
        }
        return copy;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }

    /** The lowest cap of the active encodings, or 0 when none is capped. */
    synchronized int maxBitrateBps() {
        int max = 0;
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            if (encoding.active && encoding.maxBitrateBps != null && (max == 0 || encoding.maxBitrateBps < max)) {
                max = encoding.maxBitrateBps;
            }
        }
        return max;
    }
}
