package com.zenmeto.sdk;

/**
 * Failures of a capture step, and the request to run it again.
 */
public interface ScanEventListener {

    void onScanDocError(int errorCode, int side);

    void onFacialScanError(int errorCode);

    void retryStep();
}
