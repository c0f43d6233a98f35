package com.zenmeto.onboarding.facial

import android.graphics.YuvImage

/** What the face tracker asks of the selfie presenters: the frame to keep and whether to capture. */
interface GraphicFaceTrakerActions {
    fun getFrame(frameId: Int): YuvImage?
    fun isReadyToCapture(): Boolean
    fun isStart(): Boolean
}
