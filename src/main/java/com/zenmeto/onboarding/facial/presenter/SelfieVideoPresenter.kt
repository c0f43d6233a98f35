/*
 * Runs a selfie capture screen by driving a face detector, keeping the latest camera frame as a
 * bitmap, uploading the chosen image and sending the result through the router. startCamera
 * creates or resumes the detector. onSuccessFaceDetection overwrites bitmapCaptured with each
 * converted frame. stopSelfieVideo releases the camera and hands that bitmap to the activity.
 * sendEvidence uploads the image with this presenter as listener, whose upload callbacks report
 * status, notify the workflow listener and close the activity. Activity UI calls are posted with
 * runOnUiThread, and the flags below are shared state that the camera and upload methods read and
 * reset.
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
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener
import com.zenmeto.onboarding.commons.router.ObRouter
import com.zenmeto.onboarding.facial.GraphicFaceTrakerActions
import com.zenmeto.onboarding.facial.entity.CustomFaceDetector
import com.zenmeto.onboarding.facial.entity.FaceState
import com.zenmeto.onboarding.facial.view.FaceDetectEvent
import com.zenmeto.onboarding.facial.view.GraphicOverlay
import com.zenmeto.onboarding.facial.view.SelfieVideoActivity
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Acts as the detector's frame and state callback, the overlay tracker's source and the backend
 * upload listener, all at once.
 */
class SelfieVideoPresenter(
    private val facialDataObject: ObFaceDetectorStep.FacialDataObject,
    private val activity: SelfieVideoActivity,
    private val context: Context,
    private val graphicOverlay: GraphicOverlay
) : SelfieContractor.FaceDetectorPresenter,
    FaceDetectEvent,
    GraphicFaceTrakerActions,
    DoBBackend.DoBBackendListener.UploadFileListener,
    SelfieContractor.SelfieVideoPresenter {

    private val dobLog: DobLog? = ObCore.dobLog
    private val obRouter: ObRouter
    private val obStatusChanged: ObStatusChanged = ObCore.obStatusChanged
    private val obStepType = ObStep.ObStepType.getFromValue(facialDataObject.stepTypeValue)
    /**
     * Set only by stopCamera, so startCamera can resume the paused detector instead of building a
     * new one; releaseCamera clears it.
     */
    private var cameraSourcePreviewStopped = false
    private var cameraPreviewStopped = false
    private var faceDetector: CustomFaceDetector? = null

    /* Capture */
    private val speechSynthesizer: SpeechSynthesizer = SpeechSynthesizer(activity)
    /**
     * Latest frame or evidence image; it is read by next, stopSelfieVideo and the upload success
     * path.
     */
    var bitmapCaptured: Bitmap? = null
    var isCaptureValidImage = false
    /**
     * Becomes true only in the delayed success block, after which onUploadFileError ignores
     * further errors.
     */
    var isGoodPhoto = false
    var readyToCapture: Boolean = false

    private var recStarted = false

    private var finish = false

    init {
        obRouter = ObRouter()
    }

    /** Start  */
    fun startCamera(): Boolean {
        // There are three outcomes. A paused detector is restarted and true is returned. A missing
        // detector is created, the overlay is hidden and the detector is started. A detector that
        // exists and is not paused gets no action, and false is returned.
        var result = false
        if (cameraSourcePreviewStopped) {
            cameraSourcePreviewStopped = false
            cameraPreviewStopped = false
            result = true
            // Relies on stopCamera having paused a non-null detector; releaseCamera clears the
            // flag, so after a release the null branch runs instead.
            faceDetector!!.start()
        } else if (faceDetector == null) {
            // setUpFaceDetector always returns true, so the only false from this branch comes from
            // the IOException catch.
            result = setUpFaceDetector()
            if (result) {
                try {
                    graphicOverlay.visibility = View.GONE
                    faceDetector!!.start()
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                }
            }
        }
        return result
    }

    fun stopCamera() {
        cameraSourcePreviewStopped = true
        // Must only be called while a detector exists.
        faceDetector!!.stop()
        cameraPreviewStopped = true
    }

    fun releaseCamera() {
        // Calling it again with no detector only resets the flags.
        if (faceDetector != null) {
            faceDetector!!.stop()
            faceDetector = null
        }
        cameraSourcePreviewStopped = false
        cameraPreviewStopped = false
    }

    private fun setUpFaceDetector(): Boolean {
        faceDetector = CustomFaceDetector(context)
        graphicOverlay.visibility = View.GONE
        return true
    }

    fun isSelfieManual() {
        // Creates the detector without starting it, unlike startCamera.
        if (faceDetector == null) {
            faceDetector = CustomFaceDetector(context)
        }
    }

    override fun onSuccessFaceDetection(yuvImage: YuvImage?) {
        var bitmapDestiny: Bitmap?

        val byteArrayOutputStream = ByteArrayOutputStream()
        // Compresses the full frame to JPEG at quality 100 and decodes it back, turning YUV camera
        // data into a Bitmap.
        yuvImage!!.compressToJpeg(
            Rect(0, 0, yuvImage.width, yuvImage.height),
            100,
            byteArrayOutputStream
        )
        val byteArray = byteArrayOutputStream.toByteArray()
        bitmapDestiny = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)

        bitmapDestiny = ImageUtils.rotateBitmap(bitmapDestiny!!, -90f)

        // Each converted frame replaces the previous one in both ObCore.largeData and
        // bitmapCaptured.
        ObCore.largeData = bitmapDestiny

        bitmapCaptured = bitmapDestiny
    }

    fun stopSelfieVideo() {
        // Releasing before the UI handoff stops later frames from overwriting bitmapCaptured; the
        // value passed is null if no frame was converted.
        isCaptureValidImage = true
        releaseCamera()
        activity.runOnUiThread { activity.onSuccessFaceDetection(bitmapCaptured) }
    }

    override fun onDetection(state: FaceState?) {
        activity.runOnUiThread {
            activity.onDetection(state!!)
        }
    }

    /**
     * frameId is not used. This returns the detector's latest frame, or null if there is none.
     */
    override fun getFrame(frameId: Int): YuvImage? {
        return faceDetector!!.lastYuvImage
    }

    /**
     * Set from outside through the public readyToCapture property.
     */
    override fun isReadyToCapture(): Boolean {
        return readyToCapture
    }

    override fun isStart(): Boolean {
        return faceDetector!!.isStart
    }

    override fun keepAlive() {

    }

    override fun finished() {
        // Leaving the screen this way is reported as an interrupted face scan before the view
        // closes.
        obRouter.error(ObStepResultError(ObErrorCode.FACE_SCAN_INTERRUPTED.value()))
        activity.finishView()
    }

    override fun next(result: ObStepResult) {
        // Whatever result is passed, the step is always sent as SELFIE together with the current
        // bitmapCaptured.
        obRouter.next(result, true, ObStep.ObStepType.SELFIE, bitmapCaptured)
    }

    override fun error(code: Int, description: String?) {
        obRouter.error(ObStepResultError(code,description))
    }

    override fun onResetProgressUploadFile() {
        activity.runOnUiThread { activity.resetProgressUploadFile() }
    }

    override fun updateProgressUploadFile(percentage: Int) {
        activity.runOnUiThread { activity.updateProgressUploadFile(percentage) }
    }

    override fun onUploadFileError(errorCode: ErrorCode) {
        // The code -31 adds a life-test failure event and -32 adds an age-test failure event.
        // Every error then sends SEND_FACE_ERROR, tells the workflow listener the step failed with
        // no image and finishes the activity.
        if (!isGoodPhoto) {
            val msg = errorCode.getMessageFromOfErrorCode(activity.baseContext)
            dobLog!!.error(TAG, msg)
            obStatusChanged.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.ERROR_UPLOAD_FILE))
            if (errorCode.code == -31) {
                ObCore.obBAM!!.addEvent(ObEvents.ANTISPOOFING_LIFE_TEST_FAIL)
            } else if (errorCode.code == -32) {
                ObCore.obBAM!!.addEvent(ObEvents.ANTISPOOFING_AGE_TEST_FAIL)
            }
            error(ObErrorCode.SEND_FACE_ERROR.value(), null)
            val workflowListener: ObWorkflowListener? = ObCore.workflowListener
            if (workflowListener != null) {
                workflowListener.onStepFinish(false, ObStep.ObStepType.SELFIE, null)
            }
            activity.finish()
        }
    }

    override fun onUploadFileFinish(jsonResponse: String) {

        // The workflow listener is told of success at once, but routing and finishing wait 1000 ms
        // on a Handler. Handler() takes the calling thread's Looper, so this must run on a thread
        // that has one.
        ObCore.obBAM!!.finish(ObScreen.FACE_CAPTURE)
        obStatusChanged.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.UPLOADED))

        activity.runOnUiThread { activity.bottomModeCheck() }
        Handler().postDelayed({
            isGoodPhoto = true
            next(ObFaceDetectorStep.ObFaceDetectorResult(bitmapCaptured!!))
            activity.finish()
        }, 1000)

        val workflowListener: ObWorkflowListener? = ObCore.workflowListener
        if (workflowListener != null) {
            workflowListener.onStepFinish(true, ObStep.ObStepType.SELFIE, bitmapCaptured)
        }
    }

    override fun sendEvidence(bitmap: Bitmap) {
        bitmapCaptured = bitmap
        // The JPEG bytes are kept in ObCore.facialScanResult and Base64-encoded with NO_WRAP, so
        // the payload has no line breaks.
        val fileBytes: ByteArray = ImageUtils.bitmapToJPEGByteArray(bitmap, 100)
        ObCore.facialScanResult = fileBytes
        val typeFile = DoBBackend.TypeFile.TYPE_FILE_SELFIE
        try {
            val fileInBase64 = Base64.encodeToString(fileBytes, Base64.NO_WRAP)
            // Any environment value not matched below leaves the backend on DES.
            var environment = DoBBackend.Environment.DES
            when (OBConfig.environment) {
                OBConfig.Environment.DEMO -> environment = DoBBackend.Environment.DEMO
                OBConfig.Environment.PRE -> environment = DoBBackend.Environment.PRE
                OBConfig.Environment.PRO -> environment = DoBBackend.Environment.PRO
                OBConfig.Environment.DES -> environment = DoBBackend.Environment.DES
                OBConfig.Environment.API -> environment = DoBBackend.Environment.API
                else -> {
                }
            }
            DoBBackendImp.init(environment, bearer = OBConfig.bearer).uploadFile(
                this,
                typeFile,
                fileInBase64,
                ObCore.userId,
                ObCore.tokenAuth
            )
        } catch (exception: Exception) {
            // A failure here is only logged; no error goes to the router or to the activity.
            dobLog!!.error(TAG, exception.toString())
        }
    }

    override fun onDestroy() {
        // The camera is released first, then the speech synthesizer.
        releaseCamera()
        speechSynthesizer.release()
    }

    override fun speechVoice(voiceStep: SpeechSynthesizer.VoiceStep) {
        // Speech starts 1000 ms after the call, on the calling thread's Looper.
        Handler().postDelayed({ speechSynthesizer.speech(voiceStep) }, 1000)
    }

    companion object {
        /**
         * The tag is taken from the contract interface's name, not from this class.
         */
        private val TAG: String = SelfieContractor.SelfieVideoPresenter::class.java.name
    }

    override fun onStartRecSuccess() {
        this.recStarted = true
        activity.onStartRec()
    }

    override fun disconnect() {
        // Without an active recording the activity handles the disconnect; otherwise recording
        // stops and the camera is released.
        finish = true
        if (!recStarted){
            activity.onDisconnect()
        }else{
            stopRec()
            releaseCamera()
        }
    }

    override fun stopRec() {
        // Only clears the local recording flag through onStopRecSuccess; nothing is sent to the
        // activity.
        if (recStarted){
            onStopRecSuccess()
        }
    }

    override fun onStopRecSuccess() {
        this.recStarted = false

    }
}
