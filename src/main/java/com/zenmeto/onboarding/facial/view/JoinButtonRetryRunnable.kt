/*
 * Retries the join step by calling joinButtonPressed on the activity again.
 */
package com.zenmeto.onboarding.facial.view

internal class JoinButtonRetryRunnable(private val owner: JoinButtonRecodingListener): Runnable {
    override fun run() {
        owner.activity.joinButtonPressed()
    }
}
