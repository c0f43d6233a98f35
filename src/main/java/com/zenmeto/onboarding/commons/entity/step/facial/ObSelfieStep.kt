/*
 * Defines the selfie step and the shared builder of facial screen texts, which the
 * selfie-streaming and video-selfie steps also use. execute fills stylesStringsData only while it
 * is null, so texts set earlier are kept. It then hands off to ObFaceDetectorStep's execute.
 */
package com.zenmeto.onboarding.commons.entity.step.facial

import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.textos.OBStrings

/** The selfie step (flow name "selfie"): opens SelfieActivity. */
class ObSelfieStep : ObFaceDetectorStep(OBConfig.backendCheck, TypeFaceDetector.SELFIE, null, ObStep.ObStepType.SELFIE) {

    override fun execute(baseActivity: ObBaseActivity?) {
        stylesStringsData = stylesStringsData ?: faceDetectorTexts(
            OBStrings.view.selfie.title.text, OBStrings.view.selfie.infoLabel.title.text,
            OBStrings.view.selfie.infoLabel.success.text)
        // The texts are set first so that the parent's execute sees them.
        super.execute(baseActivity)
    }
}

/** The facial screens' texts from OBStrings (read when the step runs, after OBStrings is loaded). */
internal fun faceDetectorTexts(title: String, bottomBarItemText: String, faceOkText: String) =
    ObFaceDetectorStep.FacialDataObject.StylesStringsDataFaceDetector(
        title,
        bottomBarItemText,
        OBStrings.view.snackbar.onlyOneFace.text,
        OBStrings.view.snackbar.moreNear.text,
        OBStrings.view.snackbar.moreFurther.text,
        OBStrings.view.selfieVideo.infoLabel.waitingFace.text,
        faceOkText,
        OBStrings.view.bigToast.rotateFace.text,
        OBStrings.view.bigToast.downDevice.text,
        OBStrings.view.bigToast.downDevice.text,
        OBStrings.view.selfieVideo.warningToast.bandwidth.text
    )
