/*
 * Shows the manual selfie instruction overlay. It fills the title and description from OBStrings,
 * makes the overlay visible, and wires its hand button to a listener that hides the overlay again.
 */
package com.zenmeto.onboarding.facial.view

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zenmeto.R
import com.zenmeto.textos.OBStrings

class DialogInfoManualSelfieRunnable(val activity: Activity, val screen: ManualSelfieScreen) : Runnable {

    /**
     * Both secondary constructors pass the same activity twice, so the activity type must also
     * implement ManualSelfieScreen.
     */
    constructor(activity: SelfieActivity) : this(activity, activity)
    constructor(activity: SessionActivity) : this(activity, activity)

    override fun run() {
        // Fills the instruction texts before the overlay becomes visible. Must run on the UI
        // thread, since it reads and changes views.
        val viewPreview = activity.findViewById<View>(R.id.view_instructions_camera_button)
        val tvDescription = activity.findViewById<TextView>(R.id.tv_description_instructions_photo)
        tvDescription.text = OBStrings.view.capturePreview.selfie.description.text
        val tvTitle = activity.findViewById<TextView>(R.id.tv_title_instructions_photo)
        tvTitle.text = OBStrings.view.capturePreview.selfie.title.text
        viewPreview.visibility = View.VISIBLE
        val mhandClick = viewPreview.findViewById<FrameLayout>(R.id.fl_hand_click)
        // The listener gets this runnable to reach the screen's capturer fragment, and gets the
        // overlay view so it can hide it.
        mhandClick.setOnClickListener(ManualSelfieClickListener(this, viewPreview))
    }
}
