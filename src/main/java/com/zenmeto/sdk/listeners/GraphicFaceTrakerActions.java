/*
 * Face tracker controls: stop detection, drop one or all held frames, or fetch a frame, which can
 * fail on execution or interruption.
 */
package com.zenmeto.sdk.listeners;

import android.graphics.YuvImage;

import java.util.concurrent.ExecutionException;

public interface GraphicFaceTrakerActions {

    void stopDetector();
    void removeFrame(int numberFrames);
    void removeFrames();
    YuvImage getFrame(int numberFrames) throws ExecutionException, InterruptedException;

}
