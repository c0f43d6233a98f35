/*
 * Callbacks for a finished step with its evidence, the workflow's end, or a workflow error.
 */
package com.zenmeto.onboarding.commons.entity.workflow

import com.zenmeto.onboarding.commons.entity.step.ObStep

interface ObWorkflowListener {
    fun <T> onStepFinish(succeeded: Boolean?, step: ObStep.ObStepType?, evidence: T)
    fun onWorkFlowFinish()
    fun onWorkFlowError(errorCode: ObWorkflowError?, errorDesc: String?)
}
