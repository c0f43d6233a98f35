/*
 * Calls startRecButtonPressed on the activity again; it is posted one second after a 423.
 */
package com.zenmeto.onboarding.facial.view

internal class StartRecButtonRetryRunnable(private val owner: StartRecButtonRecodingListener): Runnable {
    override fun run() {
        owner.activity.startRecButtonPressed()
    }
}
