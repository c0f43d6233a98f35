// Stand-in for Huawei ML Kit (com.huawei.hms:ml-computer-vision-face, not served on Maven Central): analyses a frame
// for faces (stubs.face.FaceFinder) and reports each one's box, head angles and eye openness.
package com.huawei.hms.mlsdk.face;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.List;

import stubs.face.FaceFinder;

public class MLFaceAnalyzer {

    private final MLFaceAnalyzerSetting setting;

    public MLFaceAnalyzer(MLFaceAnalyzerSetting setting) {
        this.setting = setting;
    }

    public Task<List<MLFace>> asyncAnalyseFrame(MLFrame frame) {
        if (frame.readBitmap() == null) return new Task<>(null, new IllegalArgumentException("empty frame"));
        boolean features = setting.featureType == MLFaceAnalyzerSetting.TYPE_FEATURES;
        List<MLFace> faces = new ArrayList<>();
        for (FaceFinder.Face f : FaceFinder.find(frame.readBitmap())) {
            faces.add(new MLFace(f.box, setting.poseDisabled ? 0f : f.yaw, setting.poseDisabled ? 0f : f.roll,
                    features ? f.leftEyeOpenness : 0f, features ? f.rightEyeOpenness : 0f));
        }
        return new Task<>(faces, null);
    }

    /** Holds no native resources here, so there is nothing to release. */
    public void stop() {
    }
}
