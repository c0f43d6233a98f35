/*
 * Declares the two sides of the document capture screen. View is what the presenter calls on the
 * activity to change the bottom bar, show crops and edges, and close. Presenter is what the
 * activity calls: the activity forwards its lifecycle through onCrateActivity to onFinishActivity,
 * and uses getDocummentScanner to pause, resume or capture. CardIOActivityPresenterListener
 * carries upload progress as a percentage.
 */
package com.zenmeto.onboarding.capturer.protocol

import android.graphics.Bitmap
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo
import com.zenmeto.onboarding.capturer.view.custom.DocumentScanner
import com.zenmeto.onboarding.commons.entity.BottomBarMode
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer.VoiceStep

interface DocumentIOContract {

    interface View {
        fun finishView()
        fun onUploadFinish()
        fun getBottomBarFragmentMode(): BottomBarMode?
        fun showCameraButtonInstructions()
        fun onTick(ticks: Long)
        fun onEdgeUpdate(dInfo: DetectionInfo?)
        fun onCardDetected(bitmap: Bitmap)
        fun fragmentActive(bitmap: Bitmap)
        fun changeBottomBarFragmentMode(mode: BottomBarMode)
        fun onFirstFrame(orientation: Int)
        fun setUiToDetectionSuccess()
    }

    interface Presenter {
        /**
         * While true, the activity does not restart scanning; repeatCapture sets it back to false
         * so a new capture can begin.
         */
        var capturedImage: Boolean
        var interactiveMessageType: Int
        var frameOrientation: Int
        fun onCrateActivity()
        fun onStartActivity()
        fun onPauseActivity()
        fun onDestroyActivity()
        fun onFinishActivity()
        fun startTimer()
        fun stopTimer()
        fun speech(voiceStep: VoiceStep)
        fun sendEvidence()
        fun getDocummentScanner(): DocumentScanner
        fun finished(error: ObErrorCode)
        fun finished()
        fun sendBAMEvent(event: ObEvents, description: String?)

        interface CardIOActivityPresenterListener {
            fun onUpdateProgress(percent: Int)
        }
    }
}
