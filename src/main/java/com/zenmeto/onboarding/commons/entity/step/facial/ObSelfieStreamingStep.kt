/*
 * Selfie variant on ObFaceDetectorStep with type SELFIE_VIDEO and detector SELFIE_VIDEO.
 */
package com.zenmeto.onboarding.commons.entity.step.facial

import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.textos.OBStrings

/** The selfie step with live streaming and recording (flow name "selfie_streaming"): opens SessionActivity. */
class ObSelfieStreamingStep : ObFaceDetectorStep(OBConfig.backendCheck, TypeFaceDetector.SELFIE_VIDEO, null, ObStep.ObStepType.SELFIE_VIDEO) {

    override fun execute(baseActivity: ObBaseActivity?) {
        // Reuses the plain selfie texts, replacing stylesStringsData only when it is null.
        stylesStringsData = stylesStringsData ?: faceDetectorTexts(
            OBStrings.view.selfie.title.text, OBStrings.view.selfie.infoLabel.title.text,
            OBStrings.view.selfie.infoLabel.success.text)
        super.execute(baseActivity)
    }
}
