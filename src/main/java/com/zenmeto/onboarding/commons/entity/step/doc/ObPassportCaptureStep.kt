/*
 * Passport capture step built the same way as the ID-back step, but with evidence type PASSPORT
 * and its own row item. Execute fills null texts from OBStrings, wraps them in
 * StylesStringsDocCaptureStep, then hands off to ObDocCaptureStep.
 */
package com.zenmeto.onboarding.commons.entity.step.doc

import com.zenmeto.R
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.StartUpHolder
import com.zenmeto.textos.OBStrings

class ObPassportCaptureStep(var title: String?, var guide_text: String?, var inside_guide: String?, interactWithSaas: Boolean, isUploadAndCheck: Boolean, stylesStringsDocCaptureStep: ObDocCaptureStep.StylesStringsDocCaptureStep?) : ObDocCaptureStep(interactWithSaas, ObDocCaptureStep.EvidenceType.PASSPORT, isUploadAndCheck,null) {
    constructor() : this(null,null,null, OBConfig.backendCheck, OBConfig.uploadAndCheck, null)
    init {
        this.rowItem = StartUpHolder.RowItem(ObStep.ObStepType.PASSPORT, R.drawable.ic_passport, OBStrings.steps.passport.text)
        this.obStepType = ObStep.ObStepType.PASSPORT
    }

    override fun execute(baseActivity: ObBaseActivity?) {
        this.title = this.title ?: OBStrings.view.passport.title.text
        this.guide_text = this.guide_text ?: OBStrings.view.passport.infoLabel.title.text
        // Inside guide falls back to the same infoLabel title string as guide_text, so both show
        // one text unless set.
        this.inside_guide = this.inside_guide ?: OBStrings.view.passport.infoLabel.title.text
        // Built after the defaults and before super.execute so the parent reads the filled-in
        // texts.
        this.stylesStringsDocCaptureStep = ObDocCaptureStep.StylesStringsDocCaptureStep(this.title, this.guide_text, this.inside_guide)
        super.execute(baseActivity)
    }

    companion object {
        val TAG = "ObPassportCaptureStep"
    }
}
