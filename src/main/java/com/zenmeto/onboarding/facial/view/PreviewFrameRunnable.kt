/*
 * Carries a preview frame's bitmap and the shared rotation flag, and forwards their evaluation to
 * the activity's UI thread.
 */
package com.zenmeto.onboarding.facial.view

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

internal class PreviewFrameRunnable(val activity: SelfieVideoActivity, val isRotate: Ref.BooleanRef, val bitmap: Bitmap?) :
    Runnable {
    override fun run() {
        activity.runOnUiThread(PreviewFrameUiRunnable(this))
    }
}
