/*
 * Video selfie variant on ObFaceDetectorStep with type VIDEO_SELFIE.
 */
package com.zenmeto.onboarding.commons.entity.step.facial

import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.textos.OBStrings

/** The video selfie step showing the document (flow name "video_streaming"): opens VideoSelfieActivity. */
class ObVideoSelfieStep : ObFaceDetectorStep(OBConfig.backendCheck, TypeFaceDetector.VIDEO_SELFIE, null, ObStep.ObStepType.VIDEO_SELFIE) {

    override fun execute(baseActivity: ObBaseActivity?) {
        // Texts come from OBStrings.view.selfieVideo; a stylesStringsData that is already set is
        // kept.
        stylesStringsData = stylesStringsData ?: faceDetectorTexts(
            OBStrings.view.selfieVideo.title.text, OBStrings.view.selfieVideo.infoLabel.title.text,
            OBStrings.view.selfieVideo.infoLabel.success.text)
        super.execute(baseActivity)
    }
}
