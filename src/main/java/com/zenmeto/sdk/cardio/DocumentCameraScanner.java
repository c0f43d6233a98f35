package com.zenmeto.sdk.cardio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo;
import com.zenmeto.sdk.model.Logger;

import java.io.IOException;

/**
 * The camera and detection part of the document capture screens: runs the preview, hands each
 * frame to the document detector, and once the document has been seen whole and in focus for
 * FRAMES_TO_CAPTURE frames in a row (and the subclass accepts the frame) cuts the guide frame's box
 * out of the frame and hands the picture to the screen. All screen callbacks come on the main
 * thread.
 */
public abstract class DocumentCameraScanner implements Camera.PreviewCallback, JNIEventsListener, ImageProcessorMVP.View {

    private static final String TAG = DocumentCameraScanner.class.getSimpleName();
    /** Frames in a row the whole document must be seen in before it is captured. */
    static final int FRAMES_TO_CAPTURE = 3;
    /** Least focus score of a frame that counts. */
    static final float MIN_FOCUS_SCORE = 6f;

    public int mPreviewWidth = 640;
    public int mPreviewHeight = 480;

    protected final Context context;
    protected final Handler main = new Handler(Looper.getMainLooper());
    protected int deviceOrientation;
    private DetectorNativeMethods detector;
    private ImageProcessorPresenter imageProcessor;
    private Camera camera;
    private boolean flashOn;
    private boolean firstFrame;
    private boolean scanning;
    private boolean capturing;
    private int framesDetected;
    private int uiMode = -1;
    private byte[] lastFrame;
    private DetectionInfo lastInfo;

    protected DocumentCameraScanner(Context context, int deviceOrientation) {
        this.context = context;
        this.deviceOrientation = deviceOrientation;
    }

    // ---- what the screen is told ----

    protected abstract void onFirstFrame(int orientation);

    protected abstract void onDetectionInfo(DetectionInfo info);

    protected abstract void onUiMode(int mode);

    protected abstract void onProcessing();

    protected abstract void onCaptured(Bitmap bitmap, DetectionInfo info);

    protected abstract void onCaptureError(String message);

    /** Scans one frame into info (card or passport). */
    protected abstract void scan(DetectorNativeMethods detector, byte[] frame, int width, int height, DetectionInfo info);

    /** Whether a frame with the whole document in focus may be captured; the passport also needs its MRZ. */
    protected boolean accept(byte[] frame, Camera camera, int width, int height) {
        return true;
    }

    // ---- lifecycle ----

    /** Sets up the detector and opens the camera, choosing its preview size (mPreviewWidth x mPreviewHeight). */
    public void prepareScanner() {
        detector = new DetectorNativeMethods(this);
        detector.nSetup(false, MIN_FOCUS_SCORE);
        imageProcessor = new ImageProcessorPresenter(context, this);
        try {
            openCamera();
        } catch (RuntimeException e) {
            Logger.getInstance().error(TAG, "prepareScanner: " + e);
        }
    }

    /** Opens the camera and takes the supported preview size nearest in area to 640 x 480. */
    private void openCamera() {
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        if (camera == null) {
            camera = Camera.open(0);
        }
        java.util.List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size best = sizes.get(0);
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width * size.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480)) {
                    best = size;
                }
            }
            mPreviewWidth = best.width;
            mPreviewHeight = best.height;
        }
    }

    public boolean resumeScanning(SurfaceHolder holder) {
        try {
            openCamera();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            detector.nPreConfig(mPreviewWidth, mPreviewHeight, deviceOrientation, android.os.Build.VERSION.SDK_INT);
            firstFrame = true;
            scanning = true;
            camera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().error(TAG, "resumeScanning: " + e);
            releaseCamera();
            return false;
        }
    }

    public void pauseScanning() {
        scanning = false;
        releaseCamera();
    }

    public void endScanning() {
        pauseScanning();
        if (detector != null) {
            detector.nCleanup();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            flashOn = false;
        }
    }

    public void resetTimesForDetection() {
        framesDetected = 0;
        capturing = false;
        uiMode = -1;
    }

    public void setDeviceOrientation(int orientation) {
        deviceOrientation = orientation;
    }

    /** How far the camera's picture is turned from the screen's natural orientation, in degrees. */
    public int getRotationalOffset() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        return (info.orientation - 90 + 360) % 360;
    }

    public Rect getGuideFrame(int width, int height) {
        Rect guide = new Rect();
        detector.nGetGuideFrame(width, height, deviceOrientation, guide, 1f);
        return guide;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /** Turns the torch on or off; false when the camera cannot. */
    public boolean setFlashOn(boolean on) {
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            flashOn = on;
            return true;
        } catch (RuntimeException e) {
            Logger.getInstance().error(TAG, "setFlashOn: " + e);
            return false;
        }
    }

    public void triggerAutoFocus(boolean isManual) {
        if (camera != null) {
            try {
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                Logger.getInstance().warn(TAG, "autoFocus: " + e);
            }
        }
    }

    /** Captures the last preview frame as it is (the manual photo). */
    public void capturePicture() {
        byte[] frame = lastFrame;
        if (frame != null && !capturing) {
            capture(frame, lastInfo == null ? new DetectionInfo() : lastInfo);
        }
    }

    // ---- frames ----

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning || capturing || data == null) {
            return;
        }
        if (firstFrame) {
            firstFrame = false;
            main.post(new Runnable() {
                @Override
                public void run() {
                    onFirstFrame(deviceOrientation);
                }
            });
        }
        lastFrame = data;
        DetectionInfo info = new DetectionInfo();
        scan(detector, data, mPreviewWidth, mPreviewHeight, info);
        lastInfo = info;
        int mode;
        if (info.detected() && info.focusScore >= MIN_FOCUS_SCORE) {
            framesDetected++;
            mode = PassportActivity.HOLD_POSITION;
        } else {
            mode = framesDetected > 0 ? PassportActivity.RESTORE_GUIDE_STATUS
                    : info.numberOfSidesDetected() > 0 ? PassportActivity.SCAN_ALMOST_DETECTION
                    : PassportActivity.SCAN_NO_DETECTION;
            framesDetected = 0;
        }
        setUiMode(mode);
        if (framesDetected >= FRAMES_TO_CAPTURE && accept(data, camera, mPreviewWidth, mPreviewHeight)) {
            capture(data, info);
        }
    }

    private void setUiMode(final int mode) {
        if (mode != uiMode) {
            uiMode = mode;
            main.post(new Runnable() {
                @Override
                public void run() {
                    onUiMode(mode);
                }
            });
        }
    }

    @Override
    public void onEdgeUpdate(final DetectionInfo info) {
        main.post(new Runnable() {
            @Override
            public void run() {
                onDetectionInfo(info);
            }
        });
    }

    private void capture(byte[] frame, final DetectionInfo info) {
        capturing = true;
        lastInfo = info;
        final Bitmap picture = toBitmap(frame, mPreviewWidth, mPreviewHeight);
        final Rect guide = new Rect();
        detector.nGetGuideFrame(mPreviewWidth, mPreviewHeight, deviceOrientation, guide, 1f);
        main.post(new Runnable() {
            @Override
            public void run() {
                onProcessing();
                // orientation 1: the picture is upright; the box is the guide's at the frame's centre
                imageProcessor.cutCapture(picture, 1, mPreviewWidth, mPreviewHeight, guide.width(), guide.height());
            }
        });
    }

    @Override
    public void onProccessImageFinish(Bitmap bitmap) {
        onCaptured(bitmap, lastInfo);
    }

    @Override
    public void onProccessImageError(String error) {
        capturing = false;
        onCaptureError(error);
    }

    /** An NV21 frame as a bitmap (BT.601 YUV to RGB). */
    static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] colors = new int[width * height];
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xff) - 16;
                int offset = chroma + (y / 2) * width + (x & ~1);
                int v = (nv21[offset] & 0xff) - 128;
                int u = (nv21[offset + 1] & 0xff) - 128;
                int c = 1192 * Math.max(0, luma);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                colors[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
