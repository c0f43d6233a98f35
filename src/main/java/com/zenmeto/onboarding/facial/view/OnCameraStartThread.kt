/*
 * Starting it schedules joinButtonPressed on the given handler's thread after 500 ms.
 */
package com.zenmeto.onboarding.facial.view

import android.os.Handler

class OnCameraStartThread (private val activity: SessionActivity, private val handler: Handler): Thread() {

    override fun run() {
        handler.postDelayed({
            activity.joinButtonPressed()
        }, 500)
    }
}
