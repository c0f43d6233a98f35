package com.zenmeto.onboarding.mrz.protocol

import android.graphics.Rect
import com.zenmeto.onboarding.commons.entity.ObErrorCode

/** The MRZ reader screen (MrzReaderActivity) and its presenter. */
interface MrzContract {

    interface View {
        fun finishView()

        /** Flash button state, changed once the camera confirms the torch. */
        interface ViewListener {
            fun onFlashButtonEnabled()
            fun onFlashButtonDisabled()
        }
    }

    interface Presenter {
        fun onPauseActivity()
        fun onResumeActivity()
        fun onRequestPermisionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
        fun onActivityCreate()
        fun flashButtonClick()
        fun getGuideFrame(previewWidth: Int, previewHeight: Int, documentAspectRatio: Float): Rect
        fun finished(error: ObErrorCode)
        fun onDestroyActivity()
    }
}
