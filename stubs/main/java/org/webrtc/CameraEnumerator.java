// Stand-in for the WebRTC media engine's camera enumerator interface (org.webrtc, old 1.0 and newer API).
package org.webrtc;

/** Names the device's cameras and makes a capturer for one. */
public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
