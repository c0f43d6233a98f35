package com.zenmeto.onboarding.capturer

import android.graphics.Bitmap
import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo

interface Capturer {
    /** Hears the document scanner: detection messages, the capture and its crop. */
    interface View {
        /** 1 no document, 2 out of focus, 3 almost, 4 detecting. */
        fun setUiInteractiveMessages(code: Int)
        fun onFirstFrame(orientation: Int)
        fun processingImage()
        fun setUiToDetectionSuccess()
        fun onCardDetected(detectedBitmap: Bitmap?)
        fun onCardDetectedError(msg: String?)
        fun onEdgeUpdate(dInfo: DetectionInfo?)
        fun vibrate()
    }
}
