package com.zenmeto.sdk.cardio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.zenmeto.sdk.utils.Util;

/**
 * Cuts the document out of a captured picture; also the capture screens' device checks and the
 * hand-over of the captured image.
 */
public class BitmapCropper {

    /** Result of the last camera check; null until checked, cleared by prepareForResume. */
    private static Boolean hardwareSupported;

    /**
     * The picture stands for a frame of frameWidth x frameHeight; the document is the box of
     * documentWidth x documentHeight at its centre. That box, scaled to the picture's own size and
     * kept inside it, is returned.
     */
    public static Bitmap crop(Context context, Bitmap bitmap, int frameWidth, int frameHeight, int documentWidth,
                              int documentHeight) {
        int width = Math.min(bitmap.getWidth(), Math.max(1, bitmap.getWidth() * documentWidth / Math.max(1, frameWidth)));
        int height = Math.min(bitmap.getHeight(), Math.max(1, bitmap.getHeight() * documentHeight / Math.max(1, frameHeight)));
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }

    public static boolean deviceSupportsTorch(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /** Null when the intent resolves to the given activity; otherwise what is wrong. */
    public static String checkActivityDeclaration(ResolveInfo resolveInfo, Class<?> activityClass) {
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return "Did not find " + activityClass.getName() + " in the manifest: declare it as an activity";
        }
        if (!activityClass.getName().equals(resolveInfo.activityInfo.name)) {
            return "The capture intent resolves to " + resolveInfo.activityInfo.name + ", not " + activityClass.getName();
        }
        return null;
    }

    /** Forgets the last camera check, so the next one opens the camera again. */
    public static synchronized void prepareForResume() {
        hardwareSupported = null;
    }

    /**
     * Whether the device has a camera that opens; CameraUnavailableException when a camera exists
     * but cannot be opened (another app holds it).
     */
    public static synchronized boolean hardwareSupported() {
        if (hardwareSupported == null) {
            if (Camera.getNumberOfCameras() == 0) {
                hardwareSupported = false;
            } else {
                try {
                    Camera camera = Camera.open();
                    if (camera == null) {
                        camera = Camera.open(0);
                    }
                    camera.release();
                    hardwareSupported = true;
                } catch (RuntimeException e) {
                    throw new CameraUnavailableException();
                }
            }
        }
        return hardwareSupported;
    }

    /** Puts the captured image into the result intent, as its HD image. */
    public static void putBitmapExtra(Intent intent, Bitmap bitmap) {
        Util.writeHDImage(intent, bitmap, "image_hd");
    }
}
