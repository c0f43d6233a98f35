package com.zenmeto.sdk;

/**
 * Captures handed back by the capture steps (JPEG bytes, or null when the step returned no image).
 */
public interface ScanResultListener {

    void onScanFront(byte[] byteArray);

    void onScanBack(byte[] byteArray);

    void onScanPassport(byte[] byteArray);

    void onFacialScan(byte[] faceImage);
}
