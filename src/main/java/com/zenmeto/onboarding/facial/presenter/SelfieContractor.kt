/*
 * Declares the two presenter contracts for the selfie step. One covers recording start/stop
 * callbacks and keeping the connection alive. The other covers routing results and errors,
 * uploading evidence and speaking prompts. A shared string key sits in the companion.
 */
package com.zenmeto.onboarding.facial.presenter

import android.graphics.Bitmap

import com.zenmeto.onboarding.commons.entity.step.ObStepResult
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

interface SelfieContractor {

    interface SelfieVideoPresenter{
        fun onStartRecSuccess()
        fun onStopRecSuccess()

        fun keepAlive()
        fun disconnect()

        fun stopRec()
    }

    interface FaceDetectorPresenter{

        fun next(reult: ObStepResult)

        fun finished()
        fun error(code: Int, description: String?)
        fun onDestroy()
        fun sendEvidence(bitmap: Bitmap)

        fun speechVoice(voiceStep: SpeechSynthesizer.VoiceStep)
    }

    companion object{
        const val IS_PREVIEW_SELFIE = "is_preview_selfie"
    }

}
