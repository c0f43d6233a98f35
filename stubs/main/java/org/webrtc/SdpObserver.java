// Stand-in for the WebRTC media engine's SDP observer interface (org.webrtc, old 1.0 and newer API).
package org.webrtc;

/** Told how creating or setting a session description went. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
