package com.zenmeto.onboarding.commons.router

import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStepResult
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError

/** How a screen ends its step: the result or the error goes to ObCore, which moves the workflow on. */
class ObRouter {

    fun next(result: ObStepResult?, succeeded: Boolean, step: ObStep.ObStepType?, data: Any?) {
        ObCore.onStepFinishStep(result, succeeded, step, data)
    }

    fun error(error: ObStepResultError) {
        ObCore.onStepError(error)
    }
}
