/*
 * Captures a passport picture through the DocumentCameraScanner flow, but holds every frame back
 * until a machine readable zone has been reported. While none is known, accept copies each frame
 * to a background reader thread that feeds the text recogniser, whose processor calls
 * onMRZValidate; the lines stored there open the gate, and later frames are accepted.
 * prepareScanner must run before frames arrive, resetTimesForDetection closes the gate again, and
 * the other callbacks forward progress and results to PassportActivity.
 */
package com.zenmeto.sdk.cardio;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;

import com.google.android.gms.vision.text.TextRecognizer;
import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo;
import com.zenmeto.sdk.model.Logger;

/**
 * The passport scanner of PassportActivity: as the card scanner, and a frame is only captured once
 * the text recogniser has read a valid TD3 machine readable zone in the frames of the passport.
 */
public class PassportScanner extends DocumentCameraScanner implements MrzListener {

    private static final String TAG = PassportScanner.class.getSimpleName();

    private final PassportActivity activity;
    /** Width in pixels of the last captured passport picture. */
    public int passportWidth = 1;

    private TextRecognizer textRecognizer;
    private FrameProcessingRunnable mrzReader;
    /**
     * Set in onMRZValidate and read in accept; volatile so a value set on one thread is seen by
     * the other without locking.
     */
    private volatile MrzLines mrz;

    public PassportScanner(PassportActivity activity, int deviceOrientation) {
        super(activity, deviceOrientation);
        this.activity = activity;
    }

    @Override
    public void prepareScanner() {
        super.prepareScanner();
        textRecognizer = new TextRecognizer.Builder(activity).build();
        textRecognizer.setProcessor(new MrzDetectorProcessor(this));
        // A recogniser that is not operational is only logged; scanning goes on, and while no zone
        // is reported accept keeps returning false.
        if (!textRecognizer.isOperational()) {
            Logger.getInstance().error(TAG, "Text recognizer dependencies are not yet available.");
        }
        // Must exist before the first accept call, which uses it without a null check.
        mrzReader = new FrameProcessingRunnable(textRecognizer);
        new Thread(mrzReader, "mrz-reader").start();
    }

    @Override
    public void endScanning() {
        super.endScanning();
        // The null checks let endScanning run even when prepareScanner never did.
        if (mrzReader != null) {
            mrzReader.setRunning(false);
        }
        if (textRecognizer != null) {
            textRecognizer.release();
        }
    }

    @Override
    public void resetTimesForDetection() {
        super.resetTimesForDetection();
        // With the zone cleared, frames go back to the reader and capture waits for a new read.
        mrz = null;
    }

    @Override
    protected void scan(DetectorNativeMethods detector, byte[] frame, int width, int height, DetectionInfo info) {
        detector.nScanPassport(frame, width, height, deviceOrientation, info);
    }

    @Override
    protected boolean accept(byte[] frame, Camera camera, int width, int height) {
        // Once a zone is known, every frame is accepted and none is sent to the reader.
        if (mrz != null) {
            return true;
        }
        // The reader gets its own copy of the bytes, and the frame is refused for now.
        mrzReader.setFrame(frame.clone(), camera, width, height, 0);
        return false;
    }

    @Override
    public void onMRZValidate(MrzLines lines, Rect boundingBox, MrzFormat format) {
        Logger.getInstance().info(TAG, "MRZ " + format + " read");
        // The format is logged but not checked here, so any reported zone opens the gate.
        mrz = lines;
    }

    /** The MRZ read from the captured passport, or null. */
    public MrzLines getMrz() {
        return mrz;
    }

    @Override
    protected void onFirstFrame(int orientation) {
        activity.onFirstFrame2(orientation);
    }

    @Override
    protected void onDetectionInfo(DetectionInfo info) {
        activity.showDetectionInfo(info);
    }

    @Override
    protected void onUiMode(int mode) {
        activity.setUiInteractiveMessages(mode);
    }

    @Override
    protected void onProcessing() {
        activity.processingImage();
    }

    @Override
    protected void onCaptured(Bitmap bitmap, DetectionInfo info) {
        // Kept at least 1, so a zero width is stored as 1.
        passportWidth = Math.max(1, bitmap.getWidth());
        activity.setUiToDetectionSuccess();
        activity.vibrate();
        activity.onPassportDetected2(bitmap, info);
    }

    @Override
    protected void onCaptureError(String message) {
        activity.onPassportDetectedError(message);
    }
}
