// Stand-in for the old SDK's native document detector libraries (cardioDecider, opencv_core, opencv_imgproc,
// cardioRecognizer; not in the tree): a Robolectric shadow of the native methods and the library loading of
// com.zenmeto.sdk.cardio.DetectorNativeMethods. Each frame goes to the one detector stand-in
// (com.zenmeto.onboarding.capturer.entity.detector.DetectorNativeMethods), which finds the document's sides and
// focus in it.
package stubs.cardio;

import android.graphics.Rect;

import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo;
import com.zenmeto.onboarding.capturer.entity.detector.DetectorNativeMethods;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The guide frame is a box of an ID-1 card's proportions (85.6 x 54 mm) filling GUIDE_FILL of the
 * view's width, centred; each scanned frame (card or passport) is handed to the detector stand-in
 * with the guide frame of the frame's own size.
 */
@Implements(className = "com.zenmeto.sdk.cardio.DetectorNativeMethods", isInAndroidSdk = false)
public class ShadowDetectorNativeMethods {

    private static final float GUIDE_FILL = 0.9f;
    private static final float CARD_ASPECT = 85.6f / 54f;

    @RealObject
    private Object realDetector;
    private DetectorNativeMethods detector;

    /** The libraries are this shadow: nothing to load. */
    @Implementation
    protected static void loadLibrary(String library) {
    }

    @Implementation
    protected static boolean nUseNeon() {
        return false;
    }

    @Implementation
    protected static boolean nUseTegra() {
        return false;
    }

    @Implementation
    protected static boolean nUseX86() {
        return true;
    }

    @Implementation
    protected void nPreConfig(int frameW, int frameH, int rotation, int sdkV) {
    }

    @Implementation
    protected void nSetup(boolean debug, float minFocusScore) {
        detector().nSetup(debug, minFocusScore);
    }

    @Implementation
    protected void nCleanup() {
        detector().nCleanup();
    }

    @Implementation
    protected void nScanCard(byte[] frameData, int frameWidth, int frameHeight, int rotation, DetectionInfo detectionInfo) {
        scan(frameData, frameWidth, frameHeight, rotation, detectionInfo);
    }

    @Implementation
    protected void nScanPassport(byte[] frameData, int frameWidth, int frameHeight, int rotation, DetectionInfo detectionInfo) {
        scan(frameData, frameWidth, frameHeight, rotation, detectionInfo);
    }

    /** The guide frame of a card for a view of desiredWidth x desiredHeight. */
    @Implementation
    protected void nGetGuideFrame(int desiredWidth, int desiredHeight, int orientation, Rect outGuide, float topLimitScale) {
        outGuide.set(guide(desiredWidth, desiredHeight));
    }

    /** The detector stand-in, reporting through the real object's onEdgeUpdate, as the native code calls back. */
    private DetectorNativeMethods detector() {
        if (detector == null) {
            detector = new DetectorNativeMethods(info -> ReflectionHelpers.callInstanceMethod(realDetector, "onEdgeUpdate",
                    ClassParameter.from(DetectionInfo.class, info)));
        }
        return detector;
    }

    private void scan(byte[] frame, int width, int height, int rotation, DetectionInfo info) {
        Rect guide = guide(width, height);
        detector().nPreConfig(width, height, guide.width(), guide.height());
        detector().nScanCard(frame, width, height, rotation, info);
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
