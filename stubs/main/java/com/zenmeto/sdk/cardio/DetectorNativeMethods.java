// Stand-in for the old SDK's JNI bridge to the native document detector libraries (not in the tree): the same members, answered by the one detector stand-in (com.zenmeto.onboarding.capturer.entity.detector.DetectorNativeMethods).
package com.zenmeto.sdk.cardio;

import android.graphics.Rect;

import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo;

/**
 * The guide frame is a box of an ID-1 card's proportions (85.6 x 54 mm) filling GUIDE_FILL of the
 * view's width, centred; each scanned frame (card or passport) is handed to the detector stand-in
 * with the guide frame of the frame's own size.
 */
class DetectorNativeMethods {

    private static final float GUIDE_FILL = 0.9f;
    private static final float CARD_ASPECT = 85.6f / 54f;

    private final JNIEventsListener listener;
    private final com.zenmeto.onboarding.capturer.entity.detector.DetectorNativeMethods detector;
    private int frameWidth;
    private int frameHeight;

    DetectorNativeMethods(JNIEventsListener listener) {
        this.listener = listener;
        this.detector = new com.zenmeto.onboarding.capturer.entity.detector.DetectorNativeMethods(new JNIEventsListener() {
            @Override
            public void onEdgeUpdate(DetectionInfo info) {
                DetectorNativeMethods.this.onEdgeUpdate(info);
            }
        });
    }

    void onEdgeUpdate(DetectionInfo info) {
        listener.onEdgeUpdate(info);
    }

    static boolean processorSupported() {
        return com.zenmeto.onboarding.capturer.entity.detector.DetectorNativeMethods.processorSupported();
    }

    public static boolean nUseNeon() {
        return false;
    }

    public static boolean nUseTegra() {
        return false;
    }

    public static boolean nUseX86() {
        return true;
    }

    public void nPreConfig(int frameW, int frameH, int rotation, int sdkV) {
        frameWidth = frameW;
        frameHeight = frameH;
    }

    public void nSetup(boolean debug, float minFocusScore) {
        detector.nSetup(debug, minFocusScore);
    }

    public void nCleanup() {
        detector.nCleanup();
    }

    public void nScanCard(byte[] frameData, int frameWidth, int frameHeight, int rotation, DetectionInfo detectionInfo) {
        scan(frameData, frameWidth, frameHeight, rotation, detectionInfo);
    }

    public void nScanPassport(byte[] frameData, int frameWidth, int frameHeight, int rotation, DetectionInfo detectionInfo) {
        scan(frameData, frameWidth, frameHeight, rotation, detectionInfo);
    }

    private void scan(byte[] frame, int width, int height, int rotation, DetectionInfo info) {
        Rect guide = guide(width, height);
        detector.nPreConfig(width, height, guide.width(), guide.height());
        detector.nScanCard(frame, width, height, rotation, info);
    }

    /** The guide frame of a card for a view of desiredWidth x desiredHeight. */
    public void nGetGuideFrame(int desiredWidth, int desiredHeight, int orientation, Rect outGuide, float topLimitScale) {
        outGuide.set(guide(desiredWidth, desiredHeight));
    }

    private static Rect guide(int width, int height) {
        int w = Math.round(width * GUIDE_FILL);
        int h = Math.round(w / CARD_ASPECT);
        if (h > height * GUIDE_FILL) {
            h = Math.round(height * GUIDE_FILL);
            w = Math.round(h * CARD_ASPECT);
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }
}
