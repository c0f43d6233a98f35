// Stand-in for the native document detector library (not in the tree): finds the guide frame's sides in the
// preview frame it is handed by the brightness step across each side, and the focus by the frame's sharpness.
package com.zenmeto.onboarding.capturer.entity.detector;

import android.graphics.Rect;

import com.zenmeto.sdk.cardio.JNIEventsListener;

public class DetectorNativeMethods {

    /** Mean brightness step across a side (0-255) above which the side counts as found. */
    static final int EDGE_CONTRAST = 40;
    /** Pixels on each side of the guide line compared for the brightness step. */
    private static final int BAND = 6;

    private final JNIEventsListener listener;
    private int documentWidth;
    private int documentHeight;

    public DetectorNativeMethods(JNIEventsListener listener) {
        this.listener = listener;
    }

    public static boolean processorSupported() {
        return true;
    }

    /** The document is expected as a box of documentWidth x documentHeight at the frame's centre. */
    public void nPreConfig(int previewWidth, int previewHeight, int documentWidth, int documentHeight) {
        this.documentWidth = documentWidth;
        this.documentHeight = documentHeight;
    }

    public void nSetup(boolean suppressScan, float minFocusScore) {
    }

    public void nCleanup() {
    }

    /** Scans the luminance plane (NV21's first width x height bytes) of one preview frame. */
    public void nScanCard(byte[] frame, int width, int height, int rotation, DetectionInfo info) {
        int left = (width - Math.min(documentWidth, width)) / 2;
        int top = (height - Math.min(documentHeight, height)) / 2;
        int right = width - left - 1;
        int bottom = height - top - 1;
        info.topEdge = step(frame, width, height, left, right, top, false) > EDGE_CONTRAST;
        info.bottomEdge = step(frame, width, height, left, right, bottom, false) > EDGE_CONTRAST;
        info.leftEdge = step(frame, width, height, top, bottom, left, true) > EDGE_CONTRAST;
        info.rightEdge = step(frame, width, height, top, bottom, right, true) > EDGE_CONTRAST;
        info.focusScore = sharpness(frame, width, left, top, right, bottom);
        listener.onEdgeUpdate(info);
    }

    /** Mean brightness difference between the bands on the two sides of a horizontal or vertical line. */
    private static int step(byte[] frame, int width, int height, int from, int to, int line, boolean vertical) {
        long sum = 0;
        int count = 0;
        for (int i = from; i <= to; i += 2) {
            int inside = 0;
            int outside = 0;
            for (int d = 1; d <= BAND; d++) {
                int before = vertical ? luma(frame, width, height, line - d, i) : luma(frame, width, height, i, line - d);
                int after = vertical ? luma(frame, width, height, line + d, i) : luma(frame, width, height, i, line + d);
                inside += before;
                outside += after;
            }
            sum += Math.abs(inside - outside) / BAND;
            count++;
        }
        return count == 0 ? 0 : (int) (sum / count);
    }

    /** Mean absolute horizontal and vertical brightness change inside the guide frame. */
    private static float sharpness(byte[] frame, int width, int left, int top, int right, int bottom) {
        long sum = 0;
        long count = 0;
        for (int y = top + 1; y < bottom; y += 2) {
            for (int x = left + 1; x < right; x += 2) {
                int p = frame[y * width + x] & 0xff;
                sum += Math.abs(p - (frame[y * width + x + 1] & 0xff)) + Math.abs(p - (frame[(y + 1) * width + x] & 0xff));
                count++;
            }
        }
        return count == 0 ? 0f : sum / (float) count;
    }

    private static int luma(byte[] frame, int width, int height, int x, int y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        return frame[y * width + x] & 0xff;
    }

    /** The guide frame for a view of width x height: 90% of the narrower side, with the document's aspect factor. */
    public void nGetGuideFrame(int orientation, int width, int height, Rect out, float factor) {
        int frameWidth = (int) (Math.min(width, height * factor) * 0.9f);
        int frameHeight = (int) (frameWidth / factor);
        out.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2, (height + frameHeight) / 2);
    }
}
