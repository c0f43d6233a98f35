package com.zenmeto.onboarding.mrz.view

import android.graphics.Bitmap

/** The camera behind the MRZ reader: preview frames, torch. */
interface CameraPreview {
    fun connect()
    fun release()
    fun turnFlashLigthOn()
    fun turnFlashLigthOff()

    interface CameraPreviewListener {
        /** A preview frame; [rotation] turns it upright. */
        fun onUpdatePreview(preview: Bitmap?, rotation: Float)
        fun onCameraConnectError(message: String)
        fun onCameraConnectOk()
        fun onFlashLigthOn()
        fun onFlashLigthOff()
    }
}
