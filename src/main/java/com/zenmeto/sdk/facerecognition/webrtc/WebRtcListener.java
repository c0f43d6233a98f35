package com.zenmeto.sdk.facerecognition.webrtc;

/**
 * Told when the WebRTC engine is ready for a call.
 */
public interface WebRtcListener {

    void onInitialized();
}
