package com.zenmeto.sdk;

/**
 * What every SDK screen offers the workflow: running the current step and the runtime permissions.
 */
public interface SdkActivityListener {

    void executeCurrent();

    boolean hasCameraPermission();

    boolean hasRecordAudioPermission();

    void requestCamera();

    void requestRecordAudio();

    void onRequestCamera(int resultCode);

    void onRequestRecordAudio(int resultCode);
}
