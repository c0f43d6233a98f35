package com.zenmeto.sdk.facerecognition.gvision;

import android.graphics.YuvImage;

import com.google.android.gms.vision.face.FaceDetector;

/**
 * The camera frames of the photo selfie for the face detector, each kept with its image.
 */
public class FaceFrameProcessor extends DetectorFrames<YuvImage> {

    public FaceFrameProcessor(FaceDetector detector) {
        super(detector);
    }
}
