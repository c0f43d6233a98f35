/*
 * Shows the manual selfie instruction overlay. It fills the title and description with the selfie
 * capture-preview texts from OBStrings, makes the overlay visible, and wires the hand-click frame
 * to a listener that hides the overlay and resumes face transmission.
 */
package com.zenmeto.onboarding.facial.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zenmeto.R
import com.zenmeto.textos.OBStrings

internal class ManualSelfieInstructionsRunnable(val activity: SelfieVideoActivity): Runnable {
    override fun run() {
        val viewPreview: View = activity.findViewById(R.id.view_instructions_camera_button)

        val tvDescription = activity.findViewById<View>(R.id.tv_description_instructions_photo) as TextView
        tvDescription.text = OBStrings.view.capturePreview.selfie.description.text

        val tvTitle = activity.findViewById<View>(R.id.tv_title_instructions_photo) as TextView
        tvTitle.text = OBStrings.view.capturePreview.selfie.title.text

        viewPreview.visibility = View.VISIBLE

        val flHandClick: FrameLayout = viewPreview.findViewById(R.id.fl_hand_click)
        // The listener gets this runnable, to reach the activity, and the overlay view, which it
        // hides on tap.
        flHandClick.setOnClickListener(ManualSelfiePreviewClickListener(this, viewPreview))
    }
}
