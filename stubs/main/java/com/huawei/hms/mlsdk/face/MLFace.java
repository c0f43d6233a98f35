// Stand-in for Huawei ML Kit (com.huawei.hms:ml-computer-vision-face, not served on Maven Central): one face found
// in a frame, with its head angles and eye openness.
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;

public class MLFace {

    private final Rect border;
    private final float rotationAngleY;
    private final float rotationAngleZ;
    private final float leftEye;
    private final float rightEye;

    MLFace(Rect border, float rotationAngleY, float rotationAngleZ, float leftEye, float rightEye) {
        this.border = border;
        this.rotationAngleY = rotationAngleY;
        this.rotationAngleZ = rotationAngleZ;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
    }

    public Rect getBorder() { return border; }
    public float getRotationAngleY() { return rotationAngleY; }
    public float getRotationAngleZ() { return rotationAngleZ; }
    public float opennessOfLeftEye() { return leftEye; }
    public float opennessOfRightEye() { return rightEye; }
}
