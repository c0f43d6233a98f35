/*
 * Schedules the bottom bar's switch to percent mode 1000 ms later, on the calling thread's looper.
 */
package com.zenmeto.onboarding.facial.view

import android.os.Handler

class ShowPercentModeRunnable (val activity: SelfieActivity): Runnable {

    override fun run() {
        Handler().postDelayed(SetPercentModeRunnable(this), 1000L)
    }
}
