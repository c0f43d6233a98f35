// Stand-in for the realtimesample camera module (com.suaro.realtimesample, not in the tree nor served): receives
// each preview frame.
package com.suaro.realtimesample.core;

import android.graphics.Bitmap;

public interface CameraPreviewListener {
    void onPreviewFrame(Bitmap bitmap);
}
