/*
 * Sorts each preview frame into one state and updates the selfie guidance UI to match. The
 * branches are checked in order: rotated face, well-aligned face, partly aligned face, then
 * anything else. Once the aligned branch sets isDetected, only that branch can run again, so later
 * frames keep adding bitmaps but never reset the guidance. Every branch except the rotated one
 * clears the shared isRotate flag.
 */
package com.zenmeto.onboarding.facial.view

import androidx.core.content.ContextCompat
import com.zenmeto.R
import com.zenmeto.onboarding.ObPreview
import com.zenmeto.onboarding.facial.entity.FaceState
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

internal class PreviewFrameUiRunnable(private val owner: PreviewFrameRunnable): Runnable {
    override fun run() {
        // A rotated face is handled before any getIou() test. The user is asked to look forward by
        // toast and by voice, and capture readiness is withdrawn.
        if (owner.isRotate.element && !owner.activity.isDetected) {
            owner.activity.startCountDown = false
            owner.activity.selfiePresenter?.setReadyToCapture(false)
            owner.activity.faceState = FaceState.ROTATED
            owner.activity.dismissGuide()
            owner.activity.dismissSnackbar()
            owner.activity.showCenterToast(owner.activity.facialDataObject?.getStylesStringsData()?.getLookFowardText())
            owner.activity.selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.ROTATE_FACE)
        } else if (owner.activity.capturerFragment.getIou() >= 0.65 && owner.bitmap != null && !owner.activity.onStopImage && !owner.activity.isClickBtnCameraPhoto) {
            owner.isRotate.element = false
            owner.activity.isDetected = true
            owner.activity.dismissSnackbar()
            owner.activity.dismissCenterToast()
            owner.activity.listBitmap.add(owner.bitmap)
            // The countdown starts only if it has not run before and ObPreview.previewSelfie is
            // set.
            if (!owner.activity.onceCountdown) {
                if(ObPreview.previewSelfie)
                    owner.activity.startCountDown()

            }

        } else if (owner.activity.capturerFragment.getIou() > 0.2 && !owner.activity.isDetected) {
            owner.isRotate.element = false
            owner.activity.startCountDown = false
            owner.activity.selfiePresenter?.setReadyToCapture(false)
            owner.activity.faceState = FaceState.CLOSER
            owner.activity.showGuide()
            owner.activity.buildSnackbar(ContextCompat.getColor(owner.activity, R.color.buildSnackbar), R.drawable.ic_info, 20f)
            owner.activity.showSnackbar(owner.activity.facialDataObject?.getStylesStringsData()?.getComeCloserText())
            owner.activity.dismissCenterToast()
        } else if (!owner.activity.isDetected) {
            owner.isRotate.element = false
            owner.activity.startCountDown = false
            owner.activity.selfiePresenter?.setReadyToCapture(false)
            owner.activity.faceState = FaceState.FURTHER
            owner.activity.showGuide()
            owner.activity.buildSnackbar(ContextCompat.getColor(owner.activity, R.color.buildSnackbar), R.drawable.ic_info, 20f)
            owner.activity.showSnackbar(owner.activity.facialDataObject?.getStylesStringsData()?.getGetAwayText())
            owner.activity.dismissCenterToast()
        }
    }
}
