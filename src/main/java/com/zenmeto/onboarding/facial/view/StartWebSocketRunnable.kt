package com.zenmeto.onboarding.facial.view

import android.os.Handler

/**
 * Starts the recording two seconds after it runs
 */
class StartWebSocketRunnable(private val activity: SessionActivity) : Runnable {
    override fun run() {
        // The handler binds to the looper of the thread calling run, so run must be called on a
        // thread that has one; the recording starts 2000 ms later.
        val h = Handler()
        h.postDelayed({ activity.startRecButtonPressed() }, 2000)
    }
}
