/*
 * Triggers the start-recording step on the screen held by InitViewsRunnable, after its two-second
 * delay.
 */
package com.zenmeto.onboarding.facial.view

internal class StartRecButtonRunnable(private val owner: InitViewsRunnable): Runnable {
    override fun run() {
        owner.activity.startRecButtonPressed()
    }
}
