// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): lists the cameras of android.hardware.Camera and makes capturers for them.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator {

    public Camera1Enumerator(boolean captureToTexture) {}

    public String[] getDeviceNames() {
        String[] names = new String[Math.max(1, Camera.getNumberOfCameras())];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Camera " + i + ", Facing " + (isFront(i) ? "front" : "back");
        }
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("front");
    }

    public boolean isBackFacing(String deviceName) {
        return deviceName.endsWith("back");
    }

    public Camera1Capturer createCapturer(String deviceName, Object eventsHandler) {
        return new Camera1Capturer(Integer.parseInt(deviceName.substring(7, deviceName.indexOf(','))));
    }

    private static boolean isFront(int index) {
        if (Camera.getNumberOfCameras() == 0) return true;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
