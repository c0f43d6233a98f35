// Stand-in for the WebRTC media engine's stats callback interface (org.webrtc, old 1.0 API).
package org.webrtc;

/** Receives a stats report. */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
