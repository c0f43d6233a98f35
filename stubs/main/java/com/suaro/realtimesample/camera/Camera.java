// Stand-in for the realtimesample camera module (com.suaro.realtimesample, not in the tree nor served): the screen
// that hosts the camera fragment.
package com.suaro.realtimesample.camera;

import android.graphics.Bitmap;

public interface Camera {

    interface View {
        void onCameraStart();

        /** faceDetection: the frame holds a face the capturer took in. */
        void onPreviewFrame(Bitmap bitmap, boolean faceDetection);
    }
}
