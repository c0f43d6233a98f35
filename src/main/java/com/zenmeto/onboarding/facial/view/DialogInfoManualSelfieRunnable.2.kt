package com.zenmeto.onboarding.facial.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.zenmeto.R
import com.zenmeto.textos.OBStrings

internal class DialogInfoManualSelfieRunnable(private val activity: SessionActivity) : Runnable{
    override fun run() {
        // Must run on the UI thread, since it reads and changes views.
        val viewInstructionsCameraButton =
            activity.findViewById<View>(R.id.view_instructions_camera_button)
        val tvInstructionsCamera = activity.findViewById<View>(R.id.tv_description_instructions_photo) as TextView
        tvInstructionsCamera.text = OBStrings.view.capturePreview.selfie.description.text

        val tvTitleInstructionsPhoto = activity.findViewById<View>(R.id.tv_title_instructions_photo) as TextView
        tvTitleInstructionsPhoto.text = OBStrings.view.capturePreview.selfie.title.text

        // Shown only now, after both texts are set.
        viewInstructionsCameraButton.visibility = View.VISIBLE

        val flHandClick =
            viewInstructionsCameraButton.findViewById<View>(R.id.fl_hand_click) as FrameLayout
        // A tap resumes face transmission, redraws the canvas so the change shows, sets
        // elevatedDevice and hides the overlay.
        flHandClick.setOnClickListener {
            activity.capturerFragment.canvasView?.let {
                it.stopFaceTransmit = false
            }
            activity.capturerFragment.canvasView?.redraw()
            activity.elevatedDevice = true
            viewInstructionsCameraButton.visibility = View.GONE
        }
    }
}
