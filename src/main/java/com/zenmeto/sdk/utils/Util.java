package com.zenmeto.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Pair;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.zenmeto.onboarding.commons.entity.ImageUtils;
import com.zenmeto.onboarding.commons.entity.ResourcesUtils;

/**
 * Helpers of the old SDK.
 */
public class Util {

    /** Latest JPEG per key, with the token that the intent carries for it. */
    private static final Map<String, Pair<String, byte[]>> HD_IMAGES = new ConcurrentHashMap<>();

    public static int getColorAttribute(Context context, int attrId) {
        return ResourcesUtils.INSTANCE.getColorAttribute(context, attrId);
    }

    public static String getStringAttribute(Context context, int attrId) {
        return ResourcesUtils.INSTANCE.getStringAttribute(context, attrId);
    }

    public static int getDimenAttributeInPixels(Context context, int dimenId) {
        return ResourcesUtils.INSTANCE.getDimenAttributeInPixels(context, dimenId);
    }

    public static int getIntResource(int resId, Context context) {
        return context.getResources().getInteger(resId);
    }

    public static boolean checkHoneyCombGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return ImageUtils.INSTANCE.convertDpToPixel(dp, context);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        return ImageUtils.INSTANCE.rotateBitmap(bitmap, degrees);
    }

    public static byte[] bitmapToJPEGByteArray(Bitmap bitmap, int quality) {
        return ImageUtils.INSTANCE.bitmapToJPEGByteArray(bitmap, quality);
    }

    /** Keeps the image, as a JPEG of full quality, in memory and puts a token for it into the intent under key. */
    public static void writeHDImage(Intent intent, Bitmap bitmap, String key) {
        String token = UUID.randomUUID().toString();
        HD_IMAGES.put(key, Pair.create(token, bitmapToJPEGByteArray(bitmap, 100)));
        intent.putExtra(key, token);
    }

    /** The image put by writeHDImage under key; null when the intent holds none or it is no longer kept. */
    public static Bitmap getHDImage(Intent intent, String key) {
        Pair<String, byte[]> entry = HD_IMAGES.get(key);
        byte[] jpeg = entry != null && entry.first.equals(intent.getStringExtra(key)) ? entry.second : null;
        return jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Manufacturer, model and Android release of this device, for analytics. */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
