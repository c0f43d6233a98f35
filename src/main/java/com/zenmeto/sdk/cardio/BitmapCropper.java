package com.zenmeto.sdk.cardio;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Cuts the document out of a captured picture.
 */
public class BitmapCropper {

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
}
