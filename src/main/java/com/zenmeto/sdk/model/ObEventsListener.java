/*
 * Callbacks with no return values, one per named screen opening or capture stage for document
 * front and back, video and selfie. Some pass an attempt count, capture type, error code or action
 * text. Session.getObEventsListener() throws when none is set.
 */
package com.zenmeto.sdk.model;

public interface ObEventsListener {

    void initialInstructionsOpen();
    void onProccessStart();
    void frontOpen();
    void recordVideoOpen();
    void onVideoStart();
    void backOpen();
    void videoInstructionsOpen();
    void onVideoFrontStart();
    void onVideoFrontOk();
    void onVideoBackStart();
    void onVideoBackOk();
    void onVideoSelfieStart(int attempt);
    void onVideoSelfieUploaded(int countAttemps);
    void onVideoSelfieUploadedNoRetries(int countAttemps);
    void onVideoSelfieUploadedSomeRetries(int countAttemps);
    void processFinishOpen();
    void onProcessFinish();
    void errorOpen();
    void onFrontCaptured(int typeCapture);
    void onFrontCaptureSent();
    void onFrontCaptureError();
    void onBackCaptured(int typeCapture);
    void onBackCaptureSent();
    void onBackCaptureError();
    void obverseInstructionsOpen();
    void onGenericError(String action);
    void onVideoTimeoutError();
    void onVideoError(int errorCode);

}
