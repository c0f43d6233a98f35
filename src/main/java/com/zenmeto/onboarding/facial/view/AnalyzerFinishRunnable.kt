/*
 * Runs after the one-second delay. It clears the activity's pending stop-service runnable and the
 * shared static handler, finishes the service, and switches the bottom bar to percent mode, which
 * throws if bottomBarFragment is null.
 */
package com.zenmeto.onboarding.facial.view

import com.zenmeto.onboarding.commons.entity.BottomBarMode

internal class AnalyzerFinishRunnable(val owner: AnalyzerDelayRunnable): Runnable {
    override fun run() {
        owner.activity.myRunnableStopService = null
        SelfieVideoActivity.handlerStopService = null
        owner.activity.finishService()
        owner.activity.bottomBarFragment!!.setMode(BottomBarMode.PERCENT)
    }
}
