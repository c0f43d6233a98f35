/*
 * Base result of a step, holding an optional integer result code.
 */
package com.zenmeto.onboarding.commons.entity.step

open class ObStepResult(var resultCode: Int? = null)
