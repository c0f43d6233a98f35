/*
 * On a tap of the hand frame, resumes face transmission on the canvas view, redraws it, marks the
 * device as elevated and hides the instruction overlay.
 */
package com.zenmeto.onboarding.facial.view

import android.view.View

internal class ManualSelfiePreviewClickListener(val owner: ManualSelfieInstructionsRunnable, val viewPreview: View):
    View.OnClickListener {
    override fun onClick(view: View?) {
        // If getCanvasView() returns null, the ?. calls skip both this step and the redraw.
        owner.activity.capturerFragment.getCanvasView()?.setStopFaceTransmit(false)
        owner.activity.capturerFragment.getCanvasView()?.redraw()
        owner.activity.elevatedDevice = true
        viewPreview.visibility = View.GONE
    }
}
