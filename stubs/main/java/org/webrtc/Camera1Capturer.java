// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): captures android.hardware.Camera's NV21 preview frames.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Capturer implements VideoCapturer {

    private final int cameraId;
    private CapturerObserver observer;
    private Camera camera;

    Camera1Capturer(int cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        camera = Camera.open(cameraId);
        camera.setPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            observer.onFrameCaptured(new VideoFrame(new NV21Buffer(data, size.width, size.height, null), 0, System.nanoTime()));
        });
        camera.startPreview();
        observer.onCapturerStarted(true);
    }

    @Override
    public synchronized void stopCapture() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        observer.onCapturerStopped();
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
