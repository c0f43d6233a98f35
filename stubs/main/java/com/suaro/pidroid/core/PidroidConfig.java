// Stand-in for the Pidroid face library (com.suaro.pidroid, not in the tree nor served): its settings.
package com.suaro.pidroid.core;

public class PidroidConfig {

    private boolean prominentFaceOnly;
    private float qthreshold;

    public boolean isProminentFaceOnly() { return prominentFaceOnly; }
    public void setProminentFaceOnly(boolean prominentFaceOnly) { this.prominentFaceOnly = prominentFaceOnly; }
    public float getQthreshold() { return qthreshold; }
    public void setQthreshold(float qthreshold) { this.qthreshold = qthreshold; }
}
