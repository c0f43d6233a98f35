/*
 * On the UI thread, sets up the native layer, loads the camera fragment, then starts the camera
 * source, in that order.
 */
package com.zenmeto.onboarding.facial.view

import android.util.Log

internal class CameraSetupRunnable(private val owner: PrepareCameraRunnable): Runnable {
    override fun run() {
        owner.activity.setupNative()
        owner.activity.loadCameraFragment()
        Log.e("onboarding", "startCameraSource TODO")
        owner.activity.startCameraSource()
    }
}
