package com.zenmeto.onboarding.facial.view

/** Posted when the recording starts; once the video's time is up it stops the recording. */
class StartSuccessRunnable(private val activity: VideoSelfieActivity) : Runnable {
    override fun run() {
        activity.stopRecButtonPressed()
    }
}
