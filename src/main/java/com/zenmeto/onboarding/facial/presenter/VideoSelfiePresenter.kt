package com.zenmeto.onboarding.facial.presenter

import android.os.Handler
import android.view.View
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError
import com.zenmeto.onboarding.commons.router.ObRouter
import com.zenmeto.onboarding.facial.view.GraphicOverlay
import com.zenmeto.onboarding.facial.view.VideoSelfieActivity
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

/**
 * Presenter of VideoSelfieActivity: waits for the recording to start, routes the step's result
 * (or its one error) and speaks the prompts.
 */
class VideoSelfiePresenter(
    private val activity: VideoSelfieActivity,
    private val interactWithSaas: Boolean,
    private val graphicOverlay: GraphicOverlay
) : VideoSelfieContractor.VideoselfiePresenter {

    private val obRouter = ObRouter()
    private val speechSynthesizer = SpeechSynthesizer(activity)
    private var isFinish = false
    private var recording = false
    private var routed = false

    /** Shows the progress until the server has started recording. */
    override fun startRec() {
        activity.runOnUiThread { activity.showProgress(null) }
    }

    override fun onStartRecSuccess() {
        recording = true
        activity.runOnUiThread { activity.onStartRec() }
    }

    /** Recording has no keep-alive of its own on this side; the server keeps the session. */
    override fun keepAlive() {}

    override fun disconnect() {
        if (recording) {
            recording = false
            activity.onDisconnect()
        }
    }

    override fun releaseCamera() {
        activity.runOnUiThread { graphicOverlay.visibility = View.GONE }
    }

    override fun setFinish(finish: Boolean) {
        isFinish = finish
    }

    override fun finished() {
        isFinish = true
    }

    /** The step's result, unless an error was routed already. */
    override fun next() {
        if (routed) return
        routed = true
        obRouter.next(null, true, ObStep.ObStepType.VIDEO_SELFIE, null)
    }

    /** Only the first error is routed. */
    override fun error(code: Int, description: String?) {
        if (routed) return
        routed = true
        obRouter.error(ObStepResultError(code, description))
    }

    override fun sendFinishProcessBAMEvent() {
        ObCore.obBAM?.finish(ObScreen.VIDEO_CAPTURE)
    }

    override fun onDestroy() {
        speechSynthesizer.release()
    }

    override fun speechVoice(voiceStep: SpeechSynthesizer.VoiceStep) {
        // Each prompt is spoken 1000 ms after it is requested, as on the selfie screen.
        Handler().postDelayed({ speechSynthesizer.speech(voiceStep) }, 1000)
    }
}
