/*
 * Document capture step for a certificate, with both the evidence type and the step type set to
 * CERTIFICATE. On execute it loads its three display strings from OBStrings and then hands off to
 * ObDocCaptureStep, which starts the capture activity.
 */
package com.zenmeto.onboarding.commons.entity.step.doc

import com.zenmeto.R
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.StartUpHolder
import com.zenmeto.textos.OBStrings

class ObCertificateCaptureStep(var title: String?, var guide_text: String?, var inside_guide: String?, interactWithSaas: Boolean, isUploadAndCheck: Boolean, stylesStringsDocCaptureStep: StylesStringsDocCaptureStep?) :
    ObDocCaptureStep(interactWithSaas, EvidenceType.CERTIFICATE, isUploadAndCheck, null) {

    /**
     * Takes the backend check and upload-and-check flags from OBConfig; the text fields start as
     * null.
     */
    constructor() : this(null, null, null, OBConfig.backendCheck, OBConfig.uploadAndCheck, null)

    init {
        rowItem = StartUpHolder.RowItem(ObStep.ObStepType.CERTIFICATE, R.drawable.ic_passport, OBStrings.steps.certificate.text)
        obStepType = ObStep.ObStepType.CERTIFICATE
    }

    /**
     * Overwrites any title and guide texts given at construction, so the certificate strings from
     * OBStrings are always the ones shown.
     */
    override fun execute(baseActivity: ObBaseActivity?) {
        title = OBStrings.view.certificate.title.text
        guide_text = OBStrings.view.certificate.filterLabel.title.text
        inside_guide = OBStrings.view.certificate.infoLabel.title.text
        stylesStringsDocCaptureStep = StylesStringsDocCaptureStep(title, guide_text, inside_guide)
        super.execute(baseActivity)
    }

    companion object {
        val TAG = "ObCertificateCaptureStep"
    }
}
