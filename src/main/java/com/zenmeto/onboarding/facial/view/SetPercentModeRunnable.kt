package com.zenmeto.onboarding.facial.view

import com.zenmeto.onboarding.commons.entity.BottomBarMode

class SetPercentModeRunnable(val owner: ShowPercentModeRunnable) : Runnable {

    /**
     * Throws if bottomBarFragment is null when the delayed post fires.
     */
    override fun run() {
        // Indicamos a la bottomBar que queremos mostrar el número en %
        owner.activity.bottomBarFragment!!.setMode(BottomBarMode.PERCENT)
    }
}
