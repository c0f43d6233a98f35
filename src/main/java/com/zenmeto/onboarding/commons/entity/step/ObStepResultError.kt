package com.zenmeto.onboarding.commons.entity.step

/** A step's failure: an ObErrorCode value (or another code channel) and an optional description. */
class ObStepResultError(val code: Int, val description: String? = null)
