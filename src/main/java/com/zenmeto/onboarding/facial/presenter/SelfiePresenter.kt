/*
 * Drives the selfie step by owning a CustomFaceDetector whose lifecycle startCamera, stopCamera
 * and releaseCamera toggle. Detected frames become a rotated bitmap, and that bitmap is uploaded
 * to the backend as base64 JPEG. The upload listener callbacks report status, analytics events and
 * the step outcome to ObRouter and the workflow listener, then close the activity. bitmapCaptured
 * is the shared state: frame conversion or sendEvidence writes it, and it is read when the result
 * is routed. Detection and upload-progress callbacks reach the activity through runOnUiThread.
 */
package com.zenmeto.onboarding.facial.presenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Handler
import android.util.Base64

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
import com.zenmeto.onboarding.facial.view.SelfieActivity
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer

import java.io.ByteArrayOutputStream
import java.io.IOException

class SelfiePresenter(private val facialDataObject: ObFaceDetectorStep.FacialDataObject, private val activity: SelfieActivity, private val context: Context)
    : SelfieContractor.FaceDetectorPresenter, FaceDetectEvent, GraphicFaceTrakerActions, DoBBackend.DoBBackendListener.UploadFileListener {

    /**
     * Set true only inside the delayed success block of onUploadFileFinish; once set,
     * onUploadFileError returns without reporting anything.
     */
    var isGoodPhoto: Boolean = false
    private var faceDetector: CustomFaceDetector? = null
    /**
     * Written by onSuccessFaceDetection and sendEvidence, read by stopSelfieVideo, next and
     * onUploadFileFinish; stays null until one of the writers runs.
     */
    var bitmapCaptured: Bitmap? = null
    var isCaptureValidImage: Boolean = false
    private var readyToCapture: Boolean = false
    /**
     * True between stopCamera and the next startCamera or releaseCamera, which lets startCamera
     * restart the existing detector instead of building a new one.
     */
    private var cameraSourcePreviewStopped: Boolean = false

    private val dobLog: DobLog? = ObCore.dobLog
    private val obStatusChanged: ObStatusChanged = ObCore.obStatusChanged
    private val obRouter = ObRouter()
    /**
     * Used only in status notifications; next and the workflow listener calls always pass SELFIE
     * instead.
     */
    private val obStepType = ObStep.ObStepType.getFromValue(facialDataObject.stepTypeValue)
    private val speechSynthesizer = SpeechSynthesizer(activity)

    /**
     * Three cases. After stopCamera, the existing detector is restarted and true is returned. With
     * no detector, one is created, started only if setUpFaceDetector reports success, and that
     * report is returned. With a detector that was not stopped, nothing happens and false is
     * returned.
     */
    fun startCamera(): Boolean {
        var hasCameraStarted = false
        if (cameraSourcePreviewStopped) {
            cameraSourcePreviewStopped = false
            faceDetector!!.start()
            hasCameraStarted = true
        } else if (faceDetector == null) {
            val isSetUp = setUpFaceDetector()
            if (isSetUp) {
                try {
                    faceDetector!!.start()
                } catch (e: IOException) {
                    e.printStackTrace()
                    return hasCameraStarted
                }

            }
            hasCameraStarted = isSetUp
        }
        return hasCameraStarted
    }

    fun stopCamera() {
        cameraSourcePreviewStopped = true
        // Throws if there is no detector, for example after releaseCamera.
        faceDetector!!.stop()
    }
    fun releaseCamera(){
        if(faceDetector != null){
            faceDetector=null
        }
        // Clearing the flag sends the next startCamera down the setup branch instead of
        // dereferencing the now-null detector.
        cameraSourcePreviewStopped=false
    }

    /**
     * Creates a new detector, replacing any previous one, and returns false; startCamera starts
     * the detector only on a true result.
     */
    private fun setUpFaceDetector(): Boolean {

        faceDetector = CustomFaceDetector(this.context)

        return false
    }
    /**
     * Creates a detector without starting it and keeps any existing one, so isStart and getFrame
     * have an instance to dereference.
     */
    fun isSelfieManual(){
        if(faceDetector == null) {
            faceDetector = CustomFaceDetector(context)
        }

    }

    override fun onSuccessFaceDetection(frame: YuvImage?) {
        // Compresses the whole frame to JPEG at quality 100, decodes it back to a Bitmap, then
        // rotates it by -90 degrees; a null frame or undecodable bytes throw at the !! checks.
        val out = ByteArrayOutputStream()
        frame!!.compressToJpeg(Rect(0, 0, frame.width, frame.height), 100, out)
        val imageCompressed = out.toByteArray()
        val bmp: Bitmap? = BitmapFactory.decodeByteArray(imageCompressed, 0, imageCompressed.size)
        val bitmapRotate = ImageUtils.rotateBitmap(bmp!!,-90f)

        // The same rotated bitmap goes to both ObCore.largeData and bitmapCaptured, so later
        // routing uses this image.
        ObCore.largeData = bitmapRotate

        bitmapCaptured = bitmapRotate
    }

    fun stopSelfieVideo(){
        isCaptureValidImage = true
        // Releases the detector before handing the image to the activity; bitmapCaptured may still
        // be null if no frame or evidence was stored.
        releaseCamera()

        activity.runOnUiThread {
            activity.onSuccessFaceDetection(bitmapCaptured)
        }
    }

    override fun onDetection(state: FaceState?) {
        activity.runOnUiThread {
            activity.onDetection(state!!)
        }
    }

    /**
     * frameId is ignored; this throws when there is no detector and is null when there is no
     * stored image.
     */
    override fun getFrame(frameId: Int): YuvImage? {
        return faceDetector!!.lastYuvImage
    }

    override fun isReadyToCapture(): Boolean {
        return readyToCapture
    }

    /**
     * Throws when no detector exists, for example after releaseCamera or before startCamera or
     * isSelfieManual.
     */
    override fun isStart(): Boolean {
        return faceDetector!!.isStart
    }

    fun setReadyToCapture(ready: Boolean) {
        readyToCapture = ready
    }

    override fun finished() {
        // Leaving the screen this way is routed as a FACE_SCAN_INTERRUPTED error before the view
        // closes.
        obRouter.error(ObStepResultError(ObErrorCode.FACE_SCAN_INTERRUPTED.value()))
        activity.finishView()
    }

    override fun next(result: ObStepResult) {
        // Always routes as SELFIE and attaches bitmapCaptured, whatever result is passed in.
        obRouter.next(result, true, ObStep.ObStepType.SELFIE, bitmapCaptured)
    }

    override fun error(code: Int, description: String?) {
        obRouter.error(ObStepResultError(code, description))
    }

    override fun onResetProgressUploadFile() {
        activity.runOnUiThread { activity.resetProgressUploadFile() }
    }

    override fun updateProgressUploadFile(percentage: Int) {
        activity.runOnUiThread { activity.updateProgressUploadFile(percentage) }
    }

    override fun onUploadFileError(errorCode: ErrorCode) {
        // The success path sets isGoodPhoto only after its one-second delay, so errors arriving
        // before that are still reported.
        if (isGoodPhoto) {
            return
        }
        val errorMessage = errorCode.getMessageFromOfErrorCode(activity.baseContext)
        // dobLog comes from ObCore and is nullable; the !! throws if it is null.
        dobLog!!.error(TAG,errorMessage)


        obStatusChanged.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.ERROR_UPLOAD_FILE))

        // Code -31 is recorded as a failed life test and -32 as a failed age test; any other code
        // adds no analytics event.
        if(errorCode.code == -31){
            ObCore.obBAM!!.addEvent(ObEvents.ANTISPOOFING_LIFE_TEST_FAIL)
        }else if (errorCode.code == -32){
            ObCore.obBAM!!.addEvent(ObEvents.ANTISPOOFING_AGE_TEST_FAIL)
        }

        // Runs after the status notification and optional event; the workflow listener then gets
        // false, and the activity is finished directly rather than through runOnUiThread.
        error(ObErrorCode.SEND_FACE_ERROR.value(),null)
        ObCore.workflowListener?.onStepFinish(false, ObStep.ObStepType.SELFIE, null)
        //Finish activity
        activity.finish()

    }

    override fun onUploadFileFinish(jsonResponse: String) {
        ObCore.obBAM!!.finish(ObScreen.FACE_CAPTURE)

        obStatusChanged.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.UPLOADED))

        activity.runOnUiThread { activity.bottomModeCheck() }

        // Handler() binds to the calling thread's Looper, so this callback must arrive on a thread
        // that has one; after one second the result is routed and the activity finished.
        Handler().postDelayed({
            isGoodPhoto = true
            next(ObFaceDetectorStep.ObFaceDetectorResult(bitmapCaptured!!))
            activity.finish()
        }, 1000)

        // Runs immediately, before the delayed routing above, so the workflow listener hears of
        // success about one second before ObRouter does.
        ObCore.workflowListener?.onStepFinish(true, ObStep.ObStepType.SELFIE, bitmapCaptured)
    }

    override fun sendEvidence(bitmap: Bitmap) {
        bitmapCaptured = bitmap
        // A null JPEG result skips the upload and reports SEND_FACE_ERROR instead.
        val jpgCompressed = ImageUtils.bitmapToJPEGByteArray(bitmap, 100)
        if (jpgCompressed != null) {
            // The raw JPEG bytes are kept in ObCore, while the upload sends a base64 copy.
            ObCore.facialScanResult = jpgCompressed

            val typeFile: DoBBackend.TypeFile = DoBBackend.TypeFile.TYPE_FILE_SELFIE
            // A failure in init or upload is logged and routed as an error.
            try {
                // NO_WRAP keeps the base64 text on one line with no inserted line breaks.
                val base64Selfie = Base64.encodeToString(jpgCompressed, Base64.NO_WRAP)
                // Maps the onboarding config environment to the backend one; any value not listed
                // falls back to DES.
                val environment = when (OBConfig.environment) {
                    OBConfig.Environment.DEMO -> DoBBackend.Environment.DEMO
                    OBConfig.Environment.DES -> DoBBackend.Environment.DES
                    OBConfig.Environment.PRE -> DoBBackend.Environment.PRE
                    OBConfig.Environment.PRO -> DoBBackend.Environment.PRO
                    OBConfig.Environment.API -> DoBBackend.Environment.API
                    else -> DoBBackend.Environment.DES
                }
                val dobBackend = DoBBackendImp.init(environment, bearer = OBConfig.bearer)

                // Passing this as the listener routes the outcome to onUploadFileFinish,
                // onUploadFileError and the progress callbacks.
                dobBackend.uploadFile(this, typeFile, base64Selfie, ObCore.userId, ObCore.tokenAuth)

            } catch (e: Exception) {
                dobLog!!.error(TAG,e.toString())
                error(ObErrorCode.SEND_FACE_ERROR.value(), null)
            }

        } else {
            //Error
            error(ObErrorCode.SEND_FACE_ERROR.value(), null)
        }
    }

    override fun onDestroy() {
        releaseCamera()
        // Releases the detector reference and the speech synthesizer created along with this
        // presenter.
        speechSynthesizer.release()
    }

    override fun speechVoice(voiceStep: SpeechSynthesizer.VoiceStep) {
        // Each prompt is spoken one second after the call, on the Looper of the calling thread.
        Handler().postDelayed({
            speechSynthesizer.speech(voiceStep)
        },1000)
    }

    companion object {
        /**
         * The fully qualified class name serves as the log tag.
         */
        private val TAG : String = SelfiePresenter::class.java.name
    }

}
