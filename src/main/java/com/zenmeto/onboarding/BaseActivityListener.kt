package com.zenmeto.onboarding

/** What every SDK screen offers: permissions, step control, back, and the scan results. */
interface BaseActivityListener {
    fun hasCameraPermission(): Boolean
    fun hasRecordAudioPermission(): Boolean
    fun requestCamera()
    fun requestRecordAudio()
    fun onRequestCamera(resultCode: Int)
    fun onRequestRecordAudio(resultCode: Int)
    fun executeCurrent()
    fun retryStep()
    fun onClickBack()
    fun onScanBack(scanBack: ByteArray?)
    fun onScanFront(scanFront: ByteArray?)
    fun onScanPassport(scanResult: ByteArray?)
    fun onScanDocError(errorCode: Int, scanSide: Int)
    fun onFacialScanError(errorCode: Int)
    fun onFacialScan(facialScan: ByteArray?)
}
