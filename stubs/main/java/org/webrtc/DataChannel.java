// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a data channel (only named in PeerConnection.Observer).
package org.webrtc;

public class DataChannel {
}
