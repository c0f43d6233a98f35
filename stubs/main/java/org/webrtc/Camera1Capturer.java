// Stand-in for the WebRTC media engine's android.hardware.Camera capturer (org.webrtc, old 1.0 and newer API).
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

/** Opens the camera, sets its preview size and passes each NV21 preview frame to the observer. */
public class Camera1Capturer implements CameraVideoCapturer, Camera.PreviewCallback {

    private final int cameraIndex;
    private final String name;
    private final CameraEventsHandler events;
    private CapturerObserver observer;
    private Camera camera;
    private boolean firstFrame = true;
    private int rotation;

    Camera1Capturer(int cameraIndex, String name, CameraEventsHandler events) {
        this.cameraIndex = cameraIndex;
        this.name = name;
        this.events = events;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        try {
            if (events != null) {
                events.onCameraOpening(name);
            }
            camera = Camera.open(cameraIndex);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            // Frames carry only the sensor's orientation; WebRTC also adds the device's current
            // rotation.
            rotation = info.orientation;
            Camera.Parameters parameters = camera.getParameters();
            // Width and height are set as given and framerate is ignored; WebRTC picks the closest
            // supported size and rate, while here an unsupported size makes setParameters throw
            // and the start fail.
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
            camera.setPreviewCallback(this);
            camera.startPreview();
            observer.onCapturerStarted(true);
        } catch (RuntimeException e) {
            if (events != null) {
                events.onCameraError(e.toString());
            }
            observer.onCapturerStarted(false);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (firstFrame && events != null) {
            events.onFirstFrameAvailable();
        }
        firstFrame = false;
        observer.onFrameCaptured(new VideoFrame(new NV21Buffer(data, size.width, size.height, null), rotation,
                System.nanoTime()));
    }

    @Override
    public synchronized void stopCapture() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            observer.onCapturerStopped();
            if (events != null) {
                events.onCameraClosed();
            }
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
