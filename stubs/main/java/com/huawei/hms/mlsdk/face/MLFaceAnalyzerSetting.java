// Stand-in for Huawei ML Kit (com.huawei.hms:ml-computer-vision-face, not served on Maven Central): face analyzer options.
package com.huawei.hms.mlsdk.face;

public class MLFaceAnalyzerSetting {

    /** featureType value that turns on the facial features (eye openness). */
    public static final int TYPE_FEATURES = 1;

    final int featureType;
    final boolean poseDisabled;

    private MLFaceAnalyzerSetting(int featureType, boolean poseDisabled) {
        this.featureType = featureType;
        this.poseDisabled = poseDisabled;
    }

    public static class Factory {
        private int featureType;
        private boolean poseDisabled;

        public Factory setFeatureType(int type) { featureType = type; return this; }
        public Factory setPerformanceType(int type) { return this; }
        public Factory setKeyPointType(int type) { return this; }
        public Factory setShapeType(int type) { return this; }
        public Factory setPoseDisabled(boolean disabled) { poseDisabled = disabled; return this; }

        public MLFaceAnalyzerSetting create() {
            return new MLFaceAnalyzerSetting(featureType, poseDisabled);
        }
    }
}
