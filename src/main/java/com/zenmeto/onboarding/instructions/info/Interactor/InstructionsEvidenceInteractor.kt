/*
 * Maps an instructions step type to its BAM screen and continue button, then reports through
 * ObCore.obBAM: a start when the view opens, and a click followed by a finish on continue. A step
 * type outside the mapped instructions steps, or an absent obBAM, sends nothing.
 */
package com.zenmeto.onboarding.instructions.info.Interactor

import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.enums.ObBamButton
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType

/** BAM of an instructions screen: its start, and its continue button with the screen's finish. */
class InstructionsEvidenceInteractor {

    fun eventStartView(stepType: ObStepType) {
        screen(stepType)?.let { ObCore.obBAM?.start(it) }
    }

    fun eventBtnFinish(stepType: ObStepType) {
        // The click event goes out before the screen's finish.
        button(stepType)?.let { ObCore.obBAM?.addEvent(ObEvents.BUTTON_CLICK, it.type(), false) }
        screen(stepType)?.let { ObCore.obBAM?.finish(it) }
    }

    private fun screen(stepType: ObStepType): ObScreen? = when (stepType) {
        ObStepType.ID_FRONT_INSTRUCTIONS -> ObScreen.FRONT_INSTRUCTIONS
        ObStepType.ID_BACK_INSTRUCTIONS -> ObScreen.BACK_INSTRUCTIONS
        ObStepType.PASSPORT_INSTRUCTIONS -> ObScreen.PASSPORT_INSTRUCTIONS
        ObStepType.SELFIE_INSTRUCTIONS -> ObScreen.FACE_INSTRUCTIONS
        ObStepType.VIDEOSELFIE_INSTRUCTIONS -> ObScreen.VIDEO_INSTRUCTIONS
        ObStepType.ID_MRZ_INSTRUCTIONS -> ObScreen.MRZ_ID_INSTRUCTIONS
        ObStepType.PASSPORT_MRZ_INSTRUCTIONS -> ObScreen.MRZ_PASSPORT_INSTRUCTIONS
        else -> null
    }

    private fun button(stepType: ObStepType): ObBamButton? = when (stepType) {
        // ID front, ID back and passport instructions all report the same front continue button,
        // though each keeps its own screen.
        ObStepType.ID_FRONT_INSTRUCTIONS, ObStepType.ID_BACK_INSTRUCTIONS, ObStepType.PASSPORT_INSTRUCTIONS ->
            ObBamButton.INSTRUCTION_FRONT_CONTINUE_BUTTON
        ObStepType.SELFIE_INSTRUCTIONS -> ObBamButton.INSTRUCTION_FACIAL_CONTINUE_BUTTON
        ObStepType.VIDEOSELFIE_INSTRUCTIONS -> ObBamButton.INSTRUCTION_VIDEO_CONTINUE_BUTTON
        ObStepType.ID_MRZ_INSTRUCTIONS -> ObBamButton.INSTRUCTION_MRZ_ID_CONTINUE_BUTTON
        ObStepType.PASSPORT_MRZ_INSTRUCTIONS -> ObBamButton.INSTRUCTION_MRZ_PASSPORT_CONTINUE_BUTTON
        else -> null
    }
}
