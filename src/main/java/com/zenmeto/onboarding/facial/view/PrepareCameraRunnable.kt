/*
 * Hands camera setup to the UI thread through runOnUiThread, from whichever thread runs it.
 */
package com.zenmeto.onboarding.facial.view

internal class PrepareCameraRunnable(val activity: SelfieVideoActivity) : Runnable {
    override fun run() {
        activity.runOnUiThread(CameraSetupRunnable(this))
    }

}
