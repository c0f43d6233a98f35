/*
 * Callbacks for each face detection state and for the YUV frame on success.
 */
package com.zenmeto.onboarding.facial.view

import android.graphics.YuvImage
import com.zenmeto.onboarding.facial.entity.FaceState

interface FaceDetectEvent {
    fun onDetection(state: FaceState?)
    fun onSuccessFaceDetection(frame: YuvImage?)
}
