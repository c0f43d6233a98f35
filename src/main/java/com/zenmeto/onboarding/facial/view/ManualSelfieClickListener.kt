/*
 * Dismisses the manual selfie overlay on click. It resumes face transmission on the canvas,
 * redraws it, and marks the device as elevated.
 */
package com.zenmeto.onboarding.facial.view

import android.view.View

class ManualSelfieClickListener(val owner: DialogInfoManualSelfieRunnable, val viewPreview: View) : View.OnClickListener {
    override fun onClick(view: View) {
        owner.screen.capturerFragment.canvasView?.stopFaceTransmit = false
        owner.screen.capturerFragment.canvasView?.redraw()
        owner.screen.elevatedDevice = true
        viewPreview.visibility = View.GONE
    }
}
