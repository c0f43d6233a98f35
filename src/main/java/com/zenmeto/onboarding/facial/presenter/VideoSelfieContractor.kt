package com.zenmeto.onboarding.facial.presenter

import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

interface VideoSelfieContractor {

    /**
     * Contract of the video selfie screen's presenter: the recording's start and end, routing the
     * step's result or error, BAM and voice prompts.
     */
    interface VideoselfiePresenter {
        fun startRec()
        fun onStartRecSuccess()
        fun keepAlive()
        fun disconnect()
        fun releaseCamera()
        fun setFinish(finish: Boolean)
        fun finished()
        fun next()
        fun error(code: Int, description: String?)
        fun sendFinishProcessBAMEvent()
        fun onDestroy()
        fun speechVoice(voiceStep: SpeechSynthesizer.VoiceStep)
    }
}
