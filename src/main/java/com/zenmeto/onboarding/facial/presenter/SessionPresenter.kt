/*
 * Drives a facial-capture step: it owns a CustomFaceDetector, turns detected frames into a rotated
 * bitmap, uploads the chosen image as a Base64 JPEG selfie through DoBBackendImp, and reports the
 * outcome to the router, the status listener and the workflow listener. The activity controls the
 * camera through startCamera, stopCamera and releaseCamera, while detection callbacks keep the
 * latest bitmap in bitmapCaptured and ObCore.largeData. sendEvidence starts the upload, and
 * onUploadFileFinish or onUploadFileError then closes the activity. Once the success path sets
 * isGoodPhoto, later upload error callbacks do nothing.
 */
package com.zenmeto.onboarding.facial.presenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Handler
import android.util.Base64
import android.view.View

import com.zenmeto.dobbackend.DoBBackend
import com.zenmeto.dobbackend.DoBBackendImp
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.doblogger.DobLog
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.commons.entity.ImageUtils
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.ObStatusChanged
import com.zenmeto.onboarding.commons.entity.ObStatusInfo
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStepResult
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError
import com.zenmeto.onboarding.commons.entity.step.facial.ObFaceDetectorStep
import com.zenmeto.onboarding.commons.router.ObRouter
import com.zenmeto.onboarding.facial.GraphicFaceTrakerActions
import com.zenmeto.onboarding.facial.entity.CustomFaceDetector
import com.zenmeto.onboarding.facial.entity.FaceState
import com.zenmeto.onboarding.facial.view.FaceDetectEvent
import com.zenmeto.onboarding.facial.view.GraphicOverlay
import com.zenmeto.onboarding.facial.view.SessionActivity
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * One instance acts as presenter, face-detection event sink, tracker action handler and upload
 * listener, which is why sendEvidence can pass itself to the backend as the upload callback.
 */
class SessionPresenter(private val facialDataObject: ObFaceDetectorStep.FacialDataObject,
                       private val activity: SessionActivity,
                       private val context: Context,
                       private val graphicOverlay: GraphicOverlay) : SelfieContractor.FaceDetectorPresenter, FaceDetectEvent, GraphicFaceTrakerActions, DoBBackend.DoBBackendListener.UploadFileListener {
    companion object {
        private val TAG = SessionPresenter::class.java.name
    }

    private val dobLog: DobLog?
    private val obStatusChanged: ObStatusChanged
    private val obRouter: ObRouter

    /**
     * True only between stopCamera and the next startCamera or releaseCamera; it tells startCamera
     * to restart the existing detector instead of building a new one.
     */
    private var cameraSourcePreviewStopped: Boolean = false
    private val speechSynthesizer: SpeechSynthesizer
    var isGoodPhoto = false
    private var faceDetector: CustomFaceDetector? = null
    /**
     * Written only through setReadyToCapture and read only by isReadyToCapture; the presenter
     * itself never branches on it.
     */
    private var readyToCapture: Boolean = false
    var isCaptureValidImage: Boolean = false
    /**
     * Null until onSuccessFaceDetection or sendEvidence runs; the last value is handed to the
     * router and the workflow listener when the step completes.
     */
    var bitmapCaptured: Bitmap? = null
    private val obStepType: ObStep.ObStepType?

    init {
        this.dobLog = ObCore.dobLog
        obStatusChanged = ObCore.obStatusChanged
        obRouter = ObRouter()
        // Nullable; passed unchanged into the ObStatusInfo objects built on upload success and on
        // upload error.
        obStepType = ObStep.ObStepType.getFromValue(facialDataObject.stepTypeValue)
        speechSynthesizer = SpeechSynthesizer(activity)
    }

    /**
     * After stopCamera it restarts the paused detector and returns true. With no detector it
     * creates one through setUpFaceDetector and returns that call's result. If a detector exists
     * and was not stopped, it returns false and changes nothing.
     */
    fun startCamera(): Boolean {

        if (cameraSourcePreviewStopped) {
            cameraSourcePreviewStopped = false
            faceDetector!!.start()
            return true
        } else if (faceDetector == null) {
            val isCameraStarted = setUpFaceDetector()
            if (isCameraStarted) {
                try {
                    graphicOverlay!!.visibility = View.GONE
                    faceDetector!!.start()
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                }

            }
            return isCameraStarted
        }
        return false
    }

    /**
     * Throws if no detector exists, so it must follow a startCamera or isSelfieManual call that
     * created one.
     */
    fun stopCamera() {
        cameraSourcePreviewStopped = true
        faceDetector!!.stop()
    }

    /**
     * Drops the detector reference without stopping it and clears the stopped flag, so the next
     * startCamera builds a new detector.
     */
    fun releaseCamera() {
        if (faceDetector != null) {
            faceDetector = null
        }
        cameraSourcePreviewStopped = false
    }

    /**
     * Creates the face detector and hides the overlay.
     *
     * @return Always false.
     */
    private fun setUpFaceDetector(): Boolean {

        faceDetector = CustomFaceDetector( context)
        graphicOverlay!!.visibility = View.GONE

        return false
    }

    /**
     * Creates a detector only if none exists, without starting it or changing the overlay.
     */
    fun isSelfieManual() {
        if (faceDetector == null) {
            faceDetector = CustomFaceDetector( context)
        }
    }

    override fun onSuccessFaceDetection(yuvImage: YuvImage?) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Encodes the whole frame at JPEG quality 100 so that BitmapFactory can decode it; for a
        // 640x480 frame the rect is (0, 0, 640, 480).
        yuvImage!!.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()

        val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        // Rotated by -90 degrees, then shared both globally through ObCore.largeData and locally
        // through bitmapCaptured.
        val bitmapRotate = ImageUtils.rotateBitmap(bitmap, -90f)
        ObCore.largeData = bitmapRotate
        bitmapCaptured = bitmapRotate
    }

    override fun onDetection(state: FaceState?) {
    }

    override fun updateProgressUploadFile(percentage: Int) {
    }

    override fun onResetProgressUploadFile() {
    }

    fun stopSelfieVideo() {
        // Marks the capture as done before dropping the detector; the detector is not stopped
        // here.
        isCaptureValidImage = true
        releaseCamera()
    }

    /**
     * The id is ignored. This throws if there is no detector, and is null if no frame has been
     * captured yet.
     */
    override fun getFrame(id: Int): YuvImage? {
        return faceDetector!!.lastYuvImage
    }

    override fun isReadyToCapture(): Boolean {
        return readyToCapture
    }

    override fun isStart(): Boolean {
        return faceDetector!!.isStart
    }

    fun setReadyToCapture(readyToCapture: Boolean) {
        this.readyToCapture = readyToCapture
    }

    /**
     * Reports the scan as interrupted; sendEvidence also calls this when the bitmap cannot be
     * encoded.
     */
    override fun finished() {
        obRouter.error(ObStepResultError(ObErrorCode.FACE_SCAN_INTERRUPTED.value()))
    }

    override fun next(result: ObStepResult) {
        // Always routes as a SELFIE step with the last captured bitmap, whatever step type this
        // presenter was built for.
        obRouter.next(result, true, ObStep.ObStepType.SELFIE, bitmapCaptured)
    }

    override fun error(code: Int, description: String?) {
        obRouter.error(ObStepResultError(code, description))
    }

    override fun onUploadFileError(errorCode: ErrorCode) {
        // Once isGoodPhoto is true, this callback does nothing.
        if (!isGoodPhoto) {
            val errorMessage = errorCode.getMessageFromOfErrorCode(activity.baseContext)
            dobLog!!.error(TAG, errorMessage)

            obStatusChanged!!.onStatusChanged(ObStatusInfo( obStepType, ObStatusInfo.State.ERROR_UPLOAD_FILE))
            // Codes -31 and -32 each record their own analytics event before the generic error;
            // any other code records no event.
            if (errorCode.code == -31) {
                ObCore.obBAM!!.addEvent(ObEvents.ANTISPOOFING_LIFE_TEST_FAIL)
            } else if (errorCode.code == -32) {
                ObCore.obBAM!!.addEvent(ObEvents.ANTISPOOFING_AGE_TEST_FAIL)
            }
            // Error order: status listener, analytics event, router error, workflow listener, then
            // the activity closes.
            error(ObErrorCode.SEND_FACE_ERROR.value(), null)
            val workflowListener = ObCore.workflowListener
            if (workflowListener != null) {
                workflowListener.onStepFinish(false, ObStep.ObStepType.SELFIE, null)
            }
            activity.finish()
        }
    }

    override fun onUploadFileFinish(jsonResponse: String) {
        // The workflow listener hears of success straight away, while the router call and finish
        // wait 500 ms on a Handler, so onStepFinish runs before obRouter.next.
        ObCore.obBAM!!.finish(ObScreen.FACE_CAPTURE)

        obStatusChanged!!.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.UPLOADED))
        Handler().postDelayed({
            // isGoodPhoto is set only when this delayed block runs, 500 ms after the finish
            // callback.
            isGoodPhoto = true
            obRouter.next(null, true, ObStep.ObStepType.SELFIE, bitmapCaptured)
            activity.finish()
        }, 500)

        val workflowListener = ObCore.workflowListener
        if (workflowListener != null) {
            workflowListener.onStepFinish(true, ObStep.ObStepType.SELFIE, bitmapCaptured)
        }
    }

    override fun sendEvidence(bitmap: Bitmap) {
        bitmapCaptured = bitmap
        // If encoding yields null, the upload is skipped and finished() reports an interruption.
        var resized = ImageUtils.bitmapToJPEGByteArray(bitmap, 100)

        if (resized != null) {
            ObCore.facialScanResult = resized
            val typeFile = DoBBackend.TypeFile.TYPE_FILE_SELFIE

            try {
                val photoToSend = Base64.encodeToString(resized, Base64.NO_WRAP)
                // DES is the fallback when the configured environment matches none of the five
                // branches.
                var environment = DoBBackend.Environment.DES

                when (OBConfig.environment) {
                    OBConfig.Environment.API -> environment = DoBBackend.Environment.API
                    OBConfig.Environment.DES -> environment = DoBBackend.Environment.DES
                    OBConfig.Environment.PRE -> environment = DoBBackend.Environment.PRE
                    OBConfig.Environment.PRO -> environment = DoBBackend.Environment.PRO
                    OBConfig.Environment.DEMO -> environment = DoBBackend.Environment.DEMO
                    else -> {}
                }
                // DoBBackendImp.init is called on every upload with the configured bearer, and
                // this presenter receives the upload callbacks.
                DoBBackendImp.init(
                        environment,
                        null,
                        OBConfig.bearer).uploadFile(
                        this,
                        typeFile,
                        photoToSend,
                        ObCore.userId,
                        ObCore.tokenAuth)
            } catch (e: Exception) {
                // Exceptions from encoding or starting the upload are only logged; finished() is
                // not called in this case.
                dobLog!!.error(TAG, e.toString())
            }

        }else{
            finished()
        }
    }

    override fun onDestroy() {
        // Releases the detector reference first, then the speech synthesizer.
        releaseCamera()
        speechSynthesizer.release()
    }

    override fun speechVoice(voiceStep: SpeechSynthesizer.VoiceStep) {
        // Each request is spoken after a 1000 ms delay on the calling thread's Looper, so requests
        // with the same delay run in call order.
        Handler().postDelayed(
                {
                    speechSynthesizer.speech(voiceStep)
                },
                1000 // value in milliseconds
        )
    }
}
