/*
 * Callback for the end of a back action, receiving optional text.
 */
package com.zenmeto.onboarding.commons.entity.step

interface ObBackListener {
    fun onBackFinish(text: String?)
}
