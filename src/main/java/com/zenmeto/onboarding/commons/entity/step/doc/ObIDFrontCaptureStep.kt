/*
 * Document capture step for the front of an ID card, with evidence type DOCUMENT_FRONT and step
 * type ID_FRONT. Execute fills in any missing title and guide texts from OBStrings, packs them
 * into a styles object and delegates to ObDocCaptureStep.
 */
package com.zenmeto.onboarding.commons.entity.step.doc

import com.zenmeto.R
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.StartUpHolder
import com.zenmeto.textos.OBStrings
import com.zenmeto.textos.Title

class ObIDFrontCaptureStep(
    var title: String?,
    var guide_text: String?,
    var inside_guide: String?,
    interactWithSaas: Boolean,
    isUploadAndCheck: Boolean,
    stylesStringsDocCaptureStep: StylesStringsDocCaptureStep?
) : ObDocCaptureStep(interactWithSaas, EvidenceType.DOCUMENT_FRONT, isUploadAndCheck, null) {

    constructor() : this(null, null, null, OBConfig.backendCheck, OBConfig.uploadAndCheck, null)

    init {
        rowItem = StartUpHolder.RowItem(ObStep.ObStepType.ID_FRONT, R.drawable.ic_front_vec, OBStrings.steps.idObverse.text)
        obStepType = ObStep.ObStepType.ID_FRONT
    }

    /**
     * Values given at construction are kept and only null ones fall back to OBStrings; the
     * fallbacks are stored back into the fields, so later calls reuse them.
     */
    override fun execute(baseActivity: ObBaseActivity?) {
        title = title ?: OBStrings.view.card.title.front.text
        guide_text = guide_text ?: OBStrings.view.card.filterLabel.front.text
        // Takes element 1 of the error text list as a Title and its first subtitle as a String;
        // any other shape throws at the cast or the index.
        inside_guide =
            inside_guide ?: (OBStrings.view.error.description.documentCheckError.text[1] as Title).subtitle[0] as String

        stylesStringsDocCaptureStep = StylesStringsDocCaptureStep(title, guide_text, inside_guide)
        super.execute(baseActivity)
    }

    companion object {
        val TAG = "ObIDFrontCaptureStep"
    }
}
