/*
 * Contract for cropping a captured bitmap, with a listener that receives either the processed
 * bitmap or an error message.
 */
package com.zenmeto.cardio;

import android.graphics.Bitmap;

public interface ImageProcessorInteractor {

    void cutCardioCapture(Bitmap bitmap, int orientation, int x, int y, int cropW, int cropH);

    interface FinishListener {
        void onProccessImageFinish(Bitmap bitmap);

        void onProcessImageError(String error);
    }
}
