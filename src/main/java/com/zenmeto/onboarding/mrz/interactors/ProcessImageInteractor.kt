package com.zenmeto.onboarding.mrz.interactors

import android.graphics.Bitmap
import com.zenmeto.onboarding.mrz.model.DocumentResult

/** Reads the text of preview frames and looks for a document's MRZ in it. */
interface ProcessImageInteractor {

    fun processImage(originalImage: Bitmap, imageWidth: Int, imageHeight: Int, cropX: Int, cropY: Int,
                     cropWidth: Int, cropHeight: Int, rotation: Float)

    fun stopProcess()

    interface ProcessImageListener {
        fun onErrorProcess(error: String)
        fun onProcess(documentResult: DocumentResult)
    }
}
