/*
 * Pairs view callbacks for image-processing results with a presenter entry point taking crop
 * offsets, sizes and frame orientation.
 */
package com.zenmeto.cardio;

import android.graphics.Bitmap;

public interface ImageProcessorMVP {

    interface View {

        void onProccessImageError(String error);

        void onProccessImageFinish(Bitmap bitmap);
    }


    interface Presenter {

        void cutCardioCapture(Bitmap bitmap, int offsetX, int offsetY, int cropW, int cropH, int frameOrientation);


    }
}
