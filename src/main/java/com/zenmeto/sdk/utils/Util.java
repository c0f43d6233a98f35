package com.zenmeto.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenmeto.onboarding.commons.entity.ImageUtils;
import com.zenmeto.onboarding.commons.entity.ResourcesUtils;

/**
 * Helpers of the old SDK.
 */
public class Util {

    public static int getColorAttribute(Context context, int attrId) {
        return ResourcesUtils.INSTANCE.getColorAttribute(context, attrId);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        return ImageUtils.INSTANCE.rotateBitmap(bitmap, degrees);
    }
}
