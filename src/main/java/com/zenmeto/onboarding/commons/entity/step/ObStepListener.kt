/*
 * Callbacks through which a step reports its finished result, with evidence, or its error.
 */
package com.zenmeto.onboarding.commons.entity.step

interface ObStepListener {
    interface View {
        fun <T> onStepFinishStep(result: ObStepResult?, succeeded: Boolean?, step: ObStep.ObStepType?, evidence: T?)
        fun onStepError(resultError: ObStepResultError?)
    }
}
