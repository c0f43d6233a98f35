/*
 * Delays the face-OK description by 500 ms, using a Handler bound to the calling thread's looper.
 */
package com.zenmeto.onboarding.facial.view

import android.os.Handler

class ShowFaceOkDescriptionRunnable(val activity: SelfieActivity) : Runnable {

    override fun run() {
        Handler().postDelayed(SetFaceOkDescriptionRunnable(this), 500L)
    }
}
