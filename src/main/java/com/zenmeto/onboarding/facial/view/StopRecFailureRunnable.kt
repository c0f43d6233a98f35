/*
 * Makes the listener's activity leave with code 2 on the UI thread.
 */
package com.zenmeto.onboarding.facial.view

class StopRecFailureRunnable(private val listener: StopRecButtonListener) : Runnable {
    override fun run() {
        listener.activity.leaveButtonPressed(2)
    }
}
