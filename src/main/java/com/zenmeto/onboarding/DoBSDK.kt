package com.zenmeto.onboarding

import com.zenmeto.onboarding.commons.entity.step.ObBackListener
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflow
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener

/**
 * The SDK's entry: runs the given steps as a workflow on the host activity. The device is
 * registered with the backend first (ObCore.tokenDob must be set); the workflow starts once that
 * succeeds, and the listener hears its end or its error, a cancel by back press included.
 */
class DoBSDK(private val activity: ObBaseActivity) {

    fun start(steps: ArrayList<ObStep>, listener: ObWorkflowListener) {
        ObCore.workflow = ObWorkflow(activity, steps, listener)
        ObCore.backListener = object : ObBackListener {
            override fun onBackFinish(text: String?) = listener.onWorkFlowError(ObWorkflowError.USER_CANCEL_FLOW, text)
        }
        ObCore.initNewDevice(listener, activity, null)
    }
}
