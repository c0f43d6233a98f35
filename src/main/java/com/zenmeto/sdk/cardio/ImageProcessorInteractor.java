/*
 * Contract for cropping a bitmap to a box with an orientation, reporting the result or an error
 * through FinishListener.
 */
package com.zenmeto.sdk.cardio;

import android.graphics.Bitmap;

public interface ImageProcessorInteractor {

    interface FinishListener {
        void onProccessImageFinish(Bitmap bitmap);
        void onProcessImageError(String error);
    }

	void cutCapture(Bitmap bitmap, int orientation, int left, int top, int right, int bottom);
	
}
