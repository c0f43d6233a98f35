/*
 * Contract of the evidence instructions screen: a view with no members, and a presenter bound to
 * the activity that sends the screen's BAM events.
 */
package com.zenmeto.onboarding.instructions.info.Protocol

import android.content.Context
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.info.View.InstructionsEvidenceActivity

interface InstructionsEvidenceContract {
    interface View

    interface Presenter {
        fun bindView(view: View, context: Context, instructionsEvidenceActivity: InstructionsEvidenceActivity)
        fun unbindView()
        fun starViewBam(stepType: ObStep.ObStepType?)
        fun onClickedButton(stepType: ObStep.ObStepType?)
    }
}
