/*
 * Running it posts a 500 ms delayed task on the calling thread's Handler that logs the face-ok
 * text and passes it, possibly null, to the bottom bar.
 */
package com.zenmeto.onboarding.facial.view

import android.os.Handler
import android.util.Log

internal class AnalyzerBitmapRunnable(private val activity: SessionActivity) : Runnable {
    override fun run() {
        // Shows the face-ok text after a short delay
        Handler().postDelayed({
            Log.e("pepeeee", "ES 1:  " + activity.facialDataObject?.stylesStringsData?.faceOkText)
            activity.bottomBarFragment?.setDescription(activity.facialDataObject?.stylesStringsData?.faceOkText)
        }, 500)
    }
}
