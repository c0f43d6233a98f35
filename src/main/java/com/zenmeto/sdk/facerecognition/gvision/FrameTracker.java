package com.zenmeto.sdk.facerecognition.gvision;

import com.google.android.gms.vision.face.FaceDetector;
import com.zenmeto.sdk.model.FrameData;

/**
 * The video frames of the video selfie for the face detector, each kept with its data.
 */
public class FrameTracker extends DetectorFrames<FrameData> {

    public FrameTracker(FaceDetector detector) {
        super(detector);
    }
}
