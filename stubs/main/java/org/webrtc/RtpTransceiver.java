// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a transceiver: one media line, with its direction.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    private final RtpSender sender;
    /** The id of the local stream the track was added with (old API's addStream), or null. */
    final String streamId;
    private RtpTransceiverDirection direction = RtpTransceiverDirection.SEND_RECV;

    RtpTransceiver(RtpSender sender, String streamId) {
        this.sender = sender;
        this.streamId = streamId;
    }

    public RtpSender getSender() { return sender; }
    public RtpTransceiverDirection getDirection() { return direction; }
    public boolean setDirection(RtpTransceiverDirection direction) { this.direction = direction; return true; }
}
