/*
 * Callbacks delivering a successfully detected face frame, or reporting that multiple faces were
 * seen.
 */
package com.zenmeto.sdk.listeners;

import android.graphics.YuvImage;

public interface FaceDetectEvent {

    void onSuccessFaceDetection(YuvImage frame);
    void onDectectMultiFaces();

}
