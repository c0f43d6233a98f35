/*
 * Back-of-ID capture step that runs the shared document capture of ObDocCaptureStep with evidence
 * type DOCUMENT_BACK. Its no-argument constructor reads the backend-check and upload flags from
 * OBConfig. At execute, null texts get OBStrings defaults and are packed into the styles object
 * before the parent runs.
 */
package com.zenmeto.onboarding.commons.entity.step.doc

import com.zenmeto.R
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.StartUpHolder
import com.zenmeto.textos.OBStrings
import com.zenmeto.textos.Title

class ObIDReverseCaptureStep(var title: String?, var guide_text: String?, var inside_guide: String?, interactWithSaas: Boolean, isUploadAndCheck: Boolean, stylesStringsDocCaptureStep: ObDocCaptureStep.StylesStringsDocCaptureStep?) : ObDocCaptureStep(interactWithSaas, ObDocCaptureStep.EvidenceType.DOCUMENT_BACK, isUploadAndCheck,null) {
    constructor() : this(null,null,null, OBConfig.backendCheck, OBConfig.uploadAndCheck, null)
    init {
        this.rowItem = StartUpHolder.RowItem(ObStep.ObStepType.ID_BACK, R.drawable.ic_back_vec, OBStrings.steps.idReverse.text)
        this.obStepType = ObStep.ObStepType.ID_BACK
    }

    override fun execute(baseActivity: ObBaseActivity?) {
        this.title = this.title ?: OBStrings.view.card.title.reverse.text
        this.guide_text = this.guide_text ?: OBStrings.view.card.filterLabel.reverse.text
        // This default needs the second entry of documentCheckError's text to be a Title with at
        // least one subtitle, or the cast or index throws.
        this.inside_guide = this.inside_guide ?: (OBStrings.view.error.description.documentCheckError.text[1] as Title).subtitle[0]
        this.stylesStringsDocCaptureStep = ObDocCaptureStep.StylesStringsDocCaptureStep(this.title, this.guide_text, this.inside_guide)
        super.execute(baseActivity)
    }

    companion object {
        val TAG = "ObIDReverseCaptureStep"
    }
}
