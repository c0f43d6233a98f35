/*
 * Analyses one preview bitmap for a face and turns the result into on-screen guidance for the
 * selfie step. The success and failure callbacks set stop, and success also records in the shared
 * isRotate flag whether the face is turned. The completion callback then switches to the UI thread
 * and picks one case: a rotated face, a face framed well enough to capture, or a hint to come
 * closer or move away.
 */
package com.zenmeto.onboarding.facial.view

import android.graphics.Bitmap

import androidx.core.content.ContextCompat

import com.huawei.hms.mlsdk.common.MLFrame
import com.zenmeto.R
import com.zenmeto.onboarding.ObPreview
import com.zenmeto.onboarding.facial.entity.FaceState
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

import kotlin.jvm.internal.Ref

/**
 * isRotate is a Ref, so the value written by the success callback is read and reset by the
 * completion callback and stays in the caller's holder for later frames.
 */
internal class OnPreviewFrameRunnable(private val activity: SessionActivity, private val bitmap: Bitmap?, private val isRotate: Ref.BooleanRef) : Runnable {
    override fun run() {
        // The when below runs once this frame's analysis has completed, so isRotate reflects it.
        activity.analyzer!!.asyncAnalyseFrame(MLFrame.fromBitmap(bitmap))
            .addOnSuccessListener { faces ->
                faces?.let {
                    // With no face found, isRotate keeps its previous value, so an earlier rotated
                    // reading can still select the ROTATED case below.
                    if (!it.isEmpty()) {
                        val eulerY = it[0].rotationAngleY
                        val eulerZ = it[0].rotationAngleZ
                        activity.stop = true
                        // Yaw or roll at or beyond 15 degrees either way counts as rotated: eulerY
                        // = -20 or eulerZ = 15 gives true, while eulerY = 14.9 with eulerZ = 0
                        // gives false.
                        isRotate.element = eulerY <= -15.0f || eulerY >= 15.0f || eulerZ <= -15.0f || eulerZ >= 15.0f
                    }
                }
            }
            .addOnFailureListener {
                // A failed analysis leaves isRotate unchanged.
                activity.stop = true
            }
            .addOnCompleteListener {
                activity.runOnUiThread {
                    // Cases are tried in order and only the first match runs; once isDetected is
                    // true only the capture case can match, and if it doesn't, nothing changes.
                    when {
                        isRotate.element && !activity.isDetected -> {
                            activity.startCountDown = false
                            activity.selfiePresenter?.setReadyToCapture(false)
                            activity.faceState = FaceState.ROTATED

                            activity.dismissGuide()
                            activity.dismissSnackbar()
                            activity.showCenterToast(activity.facialDataObject?.stylesStringsData?.lookFowardText)
                            activity.selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.ROTATE_FACE)
                        }
                        (activity.capturerFragment.getIou() >= 0.55 && bitmap != null && !activity.onStopImage && !activity.isClickBtnCameraPhoto) -> {
                            // An IoU of 0.6 with a bitmap and no stop or click lands here even
                            // after detection, so each such frame appends another bitmap to
                            // listBitmap.
                            isRotate.element = false
                            activity.isDetected = true
                            activity.dismissSnackbar()
                            activity.dismissCenterToast()
                            activity.listBitmap.add(bitmap)
                            // start count down
                            if (!activity.onceCountdown && ObPreview.previewSelfie) {
                                // The countdown starts only while onceCountdown is false and
                                // previewSelfie is on.
                                activity.startCountDown()
                            }

                        }
                        // Reached for an IoU in (0.2, 0.55), or at 0.55 and above when capture is
                        // blocked by a null bitmap, onStopImage or a clicked button; an IoU of 0.4
                        // shows the come-closer hint.
                        activity.capturerFragment.getIou() > 0.2 && !activity.isDetected -> {
                            isRotate.element = false
                            activity.startCountDown = false
                            activity.selfiePresenter?.setReadyToCapture(false)
                            activity.faceState = FaceState.CLOSER
                            activity.showGuide()
                            activity.buildSnackbar(
                                ContextCompat.getColor(
                                    activity,
                                    R.color.buildSnackbar
                                ), R.drawable.ic_info, 20f
                            )
                            activity.showSnackbar(activity.facialDataObject?.stylesStringsData?.comeCloserText)
                            activity.dismissCenterToast()
                        }
                        // Any remaining undetected frame, such as an IoU of 0.2 or lower, gets
                        // state FURTHER and the get-away text.
                        !activity.isDetected -> {
                            isRotate.element = false
                            activity.startCountDown = false
                            activity.selfiePresenter?.setReadyToCapture(false)
                            activity.faceState = FaceState.FURTHER
                            activity.showGuide()
                            activity.buildSnackbar(
                                ContextCompat.getColor(
                                    activity,
                                    R.color.buildSnackbar
                                ), R.drawable.ic_info, 20f
                            )
                            activity.showSnackbar(activity.facialDataObject?.stylesStringsData?.getAwayText)
                            activity.dismissCenterToast()
                        }
                    }

                }
            }
    }
}
