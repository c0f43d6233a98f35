/*
 * Schedules startRecButtonPressed on the OpenViduScreen two seconds later; any exception thrown
 * while posting is caught and logged.
 */
package com.zenmeto.onboarding.facial.view

import android.os.Handler
import android.util.Log

internal class InitViewsRunnable(val activity: OpenViduScreen): Runnable {
    override fun run() {
        try{

                Handler().postDelayed(StartRecButtonRunnable(this), 2000)

        }catch (e: Exception){
            Log.e("onboarding", "initViewError: $e")
        }
    }
}
