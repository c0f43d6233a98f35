// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): an SDP offer or answer.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
