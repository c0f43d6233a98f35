/*
 * Applies one frame's analysis to the selfie screen on the UI thread, taking the first matching
 * case: a rotated face, an aligned captured frame, a face near the guide, or one too far away.
 * Before a capture, each other case clears the countdown and ready flags and shows its own hint.
 */
package com.zenmeto.onboarding.facial.view

import androidx.core.content.ContextCompat
import com.zenmeto.R
import com.zenmeto.onboarding.ObPreview
import com.zenmeto.onboarding.facial.entity.FaceState
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

class FaceStateUpdateRunnable(val owner: FrameAnalysisRunnable): Runnable {

    override fun run() {
        // Rotation is checked before the IOU tests, so a turned face gets the look-forward hint
        // even inside the guide.
        if (owner.isRotate.element && !owner.activity.isDetected) {
            // El usuario está rotando la cara
            owner.activity.startCountDown = false
            owner.activity.selfiePresenter?.setReadyToCapture(false)
            owner.activity.faceState = FaceState.ROTATED

            owner.activity.dismissGuide()
            owner.activity.dismissSnackbar()
            owner.activity.showCenterToast(owner.activity.facialDataObject?.stylesStringsData?.lookFowardText)
            owner.activity.selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.ROTATE_FACE)
        } else if (owner.activity.capturerFragment.iou >= 0.55 && owner.bitmap != null && !owner.activity.onStopImage && !owner.activity.isClickBtnCameraPhoto) {
            // El usuario está en el IOU y la imagen ha sido capturada
            owner.isRotate.element = false
            // isDetected blocks the other three branches on later frames, but this branch can
            // still run again and append more bitmaps.
            owner.activity.isDetected = true
            owner.activity.dismissSnackbar()
            owner.activity.dismissCenterToast()
            owner.activity.listBitmap.add(owner.bitmap)

            // The countdown starts only if it has not run yet and previewSelfie is enabled.
            if (!owner.activity.onceCountdown && ObPreview.previewSelfie) {
                owner.activity.startCountDown()
            }
        } else if (owner.activity.capturerFragment.iou > 0.2 && !owner.activity.isDetected) {
            // El usuario se ha acercado al IOU
            owner.isRotate.element = false
            // An IOU of 0.4 lands here. So does 0.6 when the bitmap is null or capture is blocked,
            // because the capture branch fails. An IOU of 0.2 or less falls through to the
            // far-away case.
            owner.activity.startCountDown = false
            owner.activity.selfiePresenter?.setReadyToCapture(false)
            owner.activity.faceState = FaceState.CLOSER

            owner.activity.showGuide()
            owner.activity.buildSnackbar(ContextCompat.getColor(owner.activity, R.color.buildSnackbar), R.drawable.ic_info, 20f)
            owner.activity.showSnackbar(owner.activity.facialDataObject?.stylesStringsData?.comeCloserText)
            owner.activity.dismissCenterToast()
        } else if (!owner.activity.isDetected) {
            // El usuario se ha alejado mucho
            owner.isRotate.element = false
            owner.activity.startCountDown = false
            owner.activity.selfiePresenter?.setReadyToCapture(false)
            owner.activity.faceState = FaceState.FURTHER

            owner.activity.showGuide()
            owner.activity.buildSnackbar(ContextCompat.getColor(owner.activity, R.color.buildSnackbar), R.drawable.ic_info, 20f)
            owner.activity.showSnackbar(owner.activity.facialDataObject?.stylesStringsData?.getAwayText)
            owner.activity.dismissCenterToast()
        }
    }
}
