/*
 * Waits one second, then posts the analyzer finish step through a new Handler.
 */
package com.zenmeto.onboarding.facial.view

import android.os.Handler

internal class AnalyzerDelayRunnable(val activity: SelfieVideoActivity): Runnable {
    override fun run() {
        Handler().postDelayed(AnalyzerFinishRunnable(this), 1000)
    }
}
