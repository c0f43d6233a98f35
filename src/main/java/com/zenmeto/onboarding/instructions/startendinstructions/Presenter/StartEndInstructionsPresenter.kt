/*
 * Drives the start and end instruction screens. onViewCreated opens the INITIAL_INSTRUCTIONS
 * analytics screen and reports a START status for the step type. onClickedButton records the
 * click, closes that screen, reports END, tells the workflow listener the step finished
 * successfully and asks the router for the next step. The activity calls onViewCreated once from
 * onCreate, then bindView, and calls unbindView from onDestroy. After the click handling, the
 * activity is finished unless an uncaught exception type escapes.
 */
package com.zenmeto.onboarding.instructions.startendinstructions.Presenter

import android.content.Context

import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.enums.ObBamButton
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.commons.entity.ObStatusChanged
import com.zenmeto.onboarding.commons.entity.ObStatusInfo
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.router.ObRouter
import com.zenmeto.onboarding.instructions.startendinstructions.Interactor.StartEndInstructionsInteractor
import com.zenmeto.onboarding.instructions.startendinstructions.Protocol.StartEndInstructionsContract
import com.zenmeto.onboarding.instructions.startendinstructions.View.StartEndInstructionsActivity

/**
 * Status reports and logs use the stepType passed in here, while onStepFinish and the router read
 * the activity's own stepType property; the activity passes that same lazily cached value.
 */
class StartEndInstructionsPresenter(
    val context: Context,
    val startEndInstructionsActivity: StartEndInstructionsActivity,
    val stepType: ObStep.ObStepType?
) :
    StartEndInstructionsContract.Presenter {
    private var view: StartEndInstructionsContract.View? = null
    private var interactor: StartEndInstructionsContract.Interactor
    /**
     * Captured once at construction, so later reassignment of ObCore.obStatusChanged does not
     * reach this presenter.
     */
    private var obStatusChanged: ObStatusChanged

    init {
        interactor = StartEndInstructionsInteractor()
        obStatusChanged = ObCore.obStatusChanged
    }

    override fun bindView(view: StartEndInstructionsContract.View) {
        this.view = view
    }

    override fun unbindView() {
        this.view = null
    }

    override fun onViewCreated() {
        ObCore.obBAM?.start(ObScreen.INITIAL_INSTRUCTIONS)
        obStatusChanged.onStatusChanged(ObStatusInfo(stepType, ObStatusInfo.State.START))
    }

    override fun onClickedButton() {
        val router = ObRouter()
        try {
            ObCore.obBAM?.addEvent(ObEvents.BUTTON_CLICK, ObBamButton.END_PROCESS_BUTTON.type())
            ObCore.obBAM?.finish(ObScreen.INITIAL_INSTRUCTIONS)
            obStatusChanged.onStatusChanged(ObStatusInfo(stepType, ObStatusInfo.State.END))
            // A failure of any Exception type while notifying the listener or advancing the router
            // becomes a router error carrying the ordinal of UNKNOWN_ERROR_ON_FINISH_SDK, a log
            // entry and an ERROR status.
            try {
                ObCore.workflowListener
                    ?.onStepFinish(true, startEndInstructionsActivity.stepType, null)
                router.next(null, true, startEndInstructionsActivity.stepType, null)
            } catch (e: Exception) {
                router.error(ObStepResultError(ObWorkflowError.UNKNOWN_ERROR_ON_FINISH_SDK.ordinal))
                ObCore.dobLog?.error(
                    stepType?.stepName,
                    "Hubo un error al finalizar el flujo del SDK"
                )
                obStatusChanged.onStatusChanged(ObStatusInfo(stepType, ObStatusInfo.State.ERROR))
            }
        } catch (e: ClassCastException) {
            ObCore.dobLog?.error(stepType?.stepName, e.toString())
        } catch (e: NullPointerException) {
            ObCore.dobLog?.error(stepType?.stepName, e.toString())
        }
        startEndInstructionsActivity.finish()
    }

}
