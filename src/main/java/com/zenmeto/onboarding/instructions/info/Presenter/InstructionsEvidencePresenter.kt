/*
 * Forwards the instructions screen's events: at start and on button click it sends an event to the
 * interactor when a step type is present, then hands the click back to the activity so the flow
 * advances. bindView must run before onClickedButton, because the activity field is set only
 * there.
 */
package com.zenmeto.onboarding.instructions.info.Presenter

import android.content.Context

import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.instructions.info.Interactor.InstructionsEvidenceInteractor
import com.zenmeto.onboarding.instructions.info.Protocol.InstructionsEvidenceContract
import com.zenmeto.onboarding.instructions.info.View.InstructionsEvidenceActivity

class InstructionsEvidencePresenter : InstructionsEvidenceContract.Presenter {
    private var context: Context? = null
    private val interactor = InstructionsEvidenceInteractor()

    private var view: InstructionsEvidenceContract.View? = null
    /**
     * Set only by bindView; reading it before that throws because it is lateinit.
     */
    private lateinit var instructionsEvidenceActivity: InstructionsEvidenceActivity

    override fun bindView(
        view: InstructionsEvidenceContract.View,
        context: Context,
        instructionsEvidenceActivity: InstructionsEvidenceActivity
    ) {
        this.view = view
        this.context = context
        this.instructionsEvidenceActivity = instructionsEvidenceActivity
    }

    override fun unbindView() {
        // Only the view is cleared. The context and activity references stay held.
        view = null
    }

    override fun starViewBam(stepType: ObStep.ObStepType?) {
        stepType?.let { interactor.eventStartView(it) }
    }

    override fun onClickedButton(stepType: ObStep.ObStepType?) {
        //Tags de sesion
        stepType?.let {
            interactor.eventBtnFinish(it)
        }

        // Runs even when stepType is null, so the screen still advances without the finish event.
        instructionsEvidenceActivity.onClickBtn()
    }

}
