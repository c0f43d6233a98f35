// Stand-in for the WebRTC media engine's camera capturer interface (org.webrtc, old 1.0 and newer API).
package org.webrtc;

/** A VideoCapturer of a device camera. */
public interface CameraVideoCapturer extends VideoCapturer {

    /** Told of the camera's errors and state. */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }
}
