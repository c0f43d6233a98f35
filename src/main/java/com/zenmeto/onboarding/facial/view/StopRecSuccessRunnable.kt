/*
 * Makes the listener's activity leave with code 1 on the UI thread.
 */
package com.zenmeto.onboarding.facial.view

class StopRecSuccessRunnable(private val listener: StopRecButtonListener) : Runnable {
    override fun run() {
        listener.activity.leaveButtonPressed(1)
    }
}
