// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a receiving side (only named in PeerConnection.Observer).
package org.webrtc;

public class RtpReceiver {
}
