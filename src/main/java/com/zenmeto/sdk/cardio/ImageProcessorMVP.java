/*
 * Pairs a presenter that accepts crop requests with a view that receives the cropped bitmap or an
 * error text.
 */
package com.zenmeto.sdk.cardio;

import android.graphics.Bitmap;

public interface ImageProcessorMVP {

    interface View {
        void onProccessImageFinish(Bitmap bitmap);
        void onProccessImageError(String error);
    }

    interface Presenter {
        void cutCapture(Bitmap bitmap, int orientation, int left, int top, int right, int bottom);
    };
}
