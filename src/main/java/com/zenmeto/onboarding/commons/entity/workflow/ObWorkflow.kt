package com.zenmeto.onboarding.commons.entity.workflow

import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType
import com.zenmeto.onboarding.commons.entity.step.ObStepListener
import com.zenmeto.onboarding.commons.entity.step.ObStepResult
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError
import com.zenmeto.onboarding.commons.entity.step.process.ObErrorStep
import com.zenmeto.onboarding.instructions.StartUpHolder.RowItem

/**
 * Defines a workflow made of onboarding steps.
 * Calls every Step in an ordered way. When the process has finished it calls the
 * completion method
 */
class ObWorkflow(private val baseActivity: ObBaseActivity, var steps: ArrayList<ObStep>, private val listener: ObWorkflowListener) : ObStepListener.View, ObWorkflowListener {
    //Counter to track the current step
    private var stepIndex = -1

    /**
     * The first call moves stepIndex from -1 to 0 and runs steps[0]. next does not use its
     * arguments.
     */
    fun <D> init(value: Boolean?, step: ObStepType?, data: D) {
        next(value, step, data)
    }

    /**
     * Advances to the next step and executes it
     */
    fun <D> next(value: Boolean?, step: ObStepType?, data: D) {
        // The pre-increment advances the index even past the end. With 3 steps, calls 1 to 3 run
        // steps 0 to 2. The 4th and any later call each report finish again.
        if (++stepIndex < steps.size) {
            val policyStep = steps[stepIndex]
            policyStep.execute(baseActivity)
        } else {
            listener.onWorkFlowFinish()
        }
    }

    /**
     * Executes the current step
     */
    fun retry() {
        // Re-runs the step at stepIndex without advancing. next must have run first, because at -1
        // the lookup throws.
        if (stepIndex < steps.size) {
            val policyStep = steps[stepIndex]
            policyStep.execute(baseActivity)
        } else {
            listener.onWorkFlowFinish()
        }
    }

    /**
     *  Get all the specific elements that appear on the welcome screen
     */
    fun getStepsOnStartUp(): List<RowItem> {
        val rows = mutableListOf<RowItem>()
        var indexSelfie = -1
        var hasVideoSelfie = false
        var rowItem: RowItem?

        for (step in steps) {
            rowItem = step.rowItem
            if (rowItem != null) {
                rows.add(rowItem)
                if (rowItem.stepType == ObStepType.VIDEO_SELFIE) {
                    hasVideoSelfie = true
                }
                if (rowItem.stepType == ObStepType.SELFIE) {
                    // This is an index into rows, not steps. Only the last SELFIE row is tracked.
                    indexSelfie = rows.size - 1
                }
            }
        }
        // when selfie and video are in the same workflow only the video will be displayed
        if (hasVideoSelfie && indexSelfie != -1) {
            // Removing after the loop keeps the recorded index valid.
            rows.removeAt(indexSelfie)
        }

        return rows
    }

    ////// OB Events

    /**
     * Ob Steps Events
     * @param step completed step
     */
    override fun <D> onStepFinish(value: Boolean?, step: ObStepType?, data: D) {
        next(value, step, data)
    }

    /**
     * Callback of the finished step. Manages the next step.
     * @param step step which finished
     */
    override fun <D> onStepFinishStep(stepResult: ObStepResult?, value: Boolean?, step: ObStepType?, data: D?) {
        // stepResult is not read; the workflow always advances.
        next(value, step, data)
    }

    /**
     * Callback when a step fails. Shows the error step with the error code.
     * @param error  Generic error (Error Type, Error Description)
     */
    override fun onStepError(error: ObStepResultError?) {
        // A null error throws here. stepIndex is left unchanged, so a later retry re-runs the
        // failed step.
        val errorStep = ObErrorStep(error!!.code)
        errorStep.execute(baseActivity)
    }

    ////// OB workflow Events

    /**
     * Workflow Events
     * Callback when the Workflow has finished correctly
     */
    override fun onWorkFlowFinish() {
        listener.onWorkFlowFinish()
    }

    /**
     * Callback when the workflow finished with an error
     * @param errorCode  workflow error
     * @param errorDesc  error description
     */
    override fun onWorkFlowError(errorCode: ObWorkflowError?, errorDesc: String?) {
        listener.onWorkFlowError(errorCode, errorDesc)
    }
}
