package com.zenmeto.onboarding.capturer.presenter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Vibrator
import android.util.Base64

import com.zenmeto.dobbackend.DoBBackend
import com.zenmeto.dobbackend.DoBBackend.DoBBackendListener.UploadAndCheckFileListener
import com.zenmeto.dobbackend.DoBBackend.DoBBackendListener.UploadFileListener
import com.zenmeto.dobbackend.DoBBackendImp
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.capturer.Capturer
import com.zenmeto.onboarding.capturer.entity.Constants
import com.zenmeto.onboarding.capturer.entity.Util
import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo
import com.zenmeto.onboarding.capturer.protocol.DocumentIOContract
import com.zenmeto.onboarding.capturer.view.custom.DocumentScanner
import com.zenmeto.onboarding.commons.entity.BottomBarMode
import com.zenmeto.onboarding.commons.entity.ImageUtils
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.ObStatusInfo
import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError
import com.zenmeto.onboarding.commons.entity.step.doc.ObDocCaptureStep
import com.zenmeto.onboarding.commons.entity.step.doc.ObDocCaptureStep.DocCaptureObject
import com.zenmeto.onboarding.commons.entity.workflow.OBEventsDelegate
import com.zenmeto.onboarding.commons.presenter.ObTimerTask
import com.zenmeto.onboarding.commons.router.ObRouter
import com.zenmeto.onboarding.commons.presenter.ObTimerTask.TimerTaskListener
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer.VoiceStep

import java.util.Timer

import kotlin.properties.Delegates

class DocumentIOActivityPresenterImp(
    val view: DocumentIOContract.View, val context: Context, val docCaptureObject: DocCaptureObject,
    val listener: DocumentIOContract.Presenter.CardIOActivityPresenterListener
) : Capturer.View, DocumentIOContract.Presenter, UploadAndCheckFileListener,
    UploadFileListener, TimerTaskListener {

    /**
     * This attribute indicates when the view has an image captured.
     */
    override var capturedImage = false

    private val obRouter = ObRouter()

    /**
     * All functionality from the documentScanner.
     */
    private val documentScanner: DocumentScanner by lazy {
        // frameOrientation is read once, on first access. Changing it after getDocummentScanner
        // has been called does not reach the scanner.
        DocumentScanner(context, this@DocumentIOActivityPresenterImp, frameOrientation, docCaptureObject.evidenceType)
    }

    /**
     * This attribute indicates that the step has already been finished with an error.
     */
    private var finish: Boolean = false

    /**
     * Tag to identify this class in logs.
     */
    private val logTag = TAG

    /**
     * Bitmap to keep the card image detected.
     */
    private var imageCaptured: Bitmap? = null

    /**
     * Total size of the card image detected.
     */
    private var totalSizeEvidence: Double = 0.0

    /**
     * Speech synthesizer to show messages to the user.
     */
    private val speechSynthesizer: SpeechSynthesizer = SpeechSynthesizer(context)

    /**
     * Type of interactive message to be shown.
     */
    override var interactiveMessageType = 2

    /**
     * Timer to detect when the step need it to finish.
     */
    private var detectionTimer: Timer? = null

    /**
     * Type of step that is started.
     */
    var typeStep: ObStepType? = null

    /**
     * Frame orientation in which the camera is working.
     */
    override var frameOrientation = 0

    /**
     * Scan side number to indicate withch side is going to be scanned.
     */
    private var scanSide by Delegates.notNull<Int>()

    /**
     * Lazy loading DoBackend library object.
     */
    private val dobackend: DoBBackend by lazy {
        val environment = when (OBConfig.environment) {
            OBConfig.Environment.DES -> DoBBackend.Environment.DES
            OBConfig.Environment.PRE -> DoBBackend.Environment.PRE
            OBConfig.Environment.PRO -> DoBBackend.Environment.PRO
            OBConfig.Environment.API -> DoBBackend.Environment.API
            OBConfig.Environment.DEMO -> DoBBackend.Environment.DEMO
            else -> DoBBackend.Environment.DES
        }

        // Lazy, so the backend uses the environment and bearer in OBConfig at the first upload.
        // Changes made afterwards are not seen.
        DoBBackendImp.init(
            environment = environment,
            bearer = OBConfig.bearer
        )
    }

    /**
     * Method trigger when the fragment activity is created.
     */
    override fun onCrateActivity() {
        ObCore.dobLog?.debug(logTag, "onCreate()")

        // Only these four evidence types open a BAM screen, and onFinishActivity must close the
        // same screen. obBAM!! throws if BAM is not set.
        when (ObDocCaptureStep.EvidenceType.EvidenceTypeFromInt(docCaptureObject.evidenceType)) {

            ObDocCaptureStep.EvidenceType.DOCUMENT_FRONT -> {
                ObCore.obBAM!!.start(ObScreen.OBVERSE_CAPTURE)
            }
            ObDocCaptureStep.EvidenceType.DOCUMENT_BACK -> {
                ObCore.obBAM!!.start(ObScreen.REVERSE_CAPTURE)
            }
            ObDocCaptureStep.EvidenceType.PASSPORT -> {
                ObCore.obBAM!!.start(ObScreen.PASSPORT_CAPTURE)
            }
            ObDocCaptureStep.EvidenceType.CERTIFICATE -> {
                ObCore.obBAM!!.start(ObScreen.CERTIFICATE_CAPTURE)
            }
            else -> {
                //Nothing to do here.
            }
        }
    }

    /**
     * Method trigger when the fragment activity is started.
     */
    override fun onStartActivity() {
        ObCore.obStatusChanged
            .onStatusChanged(ObStatusInfo(ObStepType.getFromValue(docCaptureObject.stepTypeValue), ObStatusInfo.State.START))
    }

    /**
     * Method trigger when the fragment activity is paused.
     */
    override fun onPauseActivity() {
        ObCore.dobLog!!.info(logTag, "onPause()")

        stopTimer()
    }

    /**
     * Method trigger when the fragment activity is destroyed.
     */
    override fun onDestroyActivity() {
        speechSynthesizer.release()
    }

    /**
     * Method trigger when the fragment activity is finished.
     */
    override fun onFinishActivity() {

        when (ObDocCaptureStep.EvidenceType.EvidenceTypeFromInt(docCaptureObject.evidenceType)) {

            ObDocCaptureStep.EvidenceType.DOCUMENT_FRONT -> {
                ObCore.obBAM!!.finish(ObScreen.OBVERSE_CAPTURE)
            }
            ObDocCaptureStep.EvidenceType.DOCUMENT_BACK -> {
                ObCore.obBAM!!.finish(ObScreen.REVERSE_CAPTURE)
            }
            ObDocCaptureStep.EvidenceType.PASSPORT -> {
                ObCore.obBAM!!.finish(ObScreen.PASSPORT_CAPTURE)
            }
            ObDocCaptureStep.EvidenceType.CERTIFICATE -> {
                ObCore.obBAM!!.finish(ObScreen.CERTIFICATE_CAPTURE)
            }
            else -> {
                //Nothing to do here.
            }
        }

        ObCore.obStatusChanged
                .onStatusChanged(ObStatusInfo(ObStepType.getFromValue(docCaptureObject.stepTypeValue), ObStatusInfo.State.END))

        speechSynthesizer.release()
    }

    /**
     * This method stars the timer to detect when the step need it to finish.
     */
    override fun startTimer() {
        detectionTimer = Timer().apply {
            // Ticks start immediately and repeat every 1000 ms. A new Timer is made each time
            // because a cancelled java.util.Timer cannot be scheduled again.
            schedule(ObTimerTask(OBConfig.stepMaxTimeout, this@DocumentIOActivityPresenterImp), 0, 1000)
        }
    }

    /**
     * This method finish the timer to detect when the step need it to finish.
     */
    override fun stopTimer() {
        // Calling this with no timer, or on an already cancelled one, has no effect.
        detectionTimer?.cancel()
    }

    /**
     * Point the object to the speech synthesizer to show messages.
     */
    override fun speech(voiceStep: VoiceStep) {
        speechSynthesizer.speech(voiceStep)
    }


    /**
     * Send the captured image to DoBBackend.
     */
    override fun sendEvidence() {

        // This local shadows the delegated scanSide property, so the when below reads the evidence
        // type directly.
        val scanSide = this.docCaptureObject.evidenceType

        val jpegBytes = imageCaptured?.let { ImageUtils.bitmapToJPEGByteArray(it, 100) }
        // Requires onCardDetected to have stored a bitmap first; with imageCaptured null the
        // trailing !! throws before any upload starts.
        totalSizeEvidence = jpegBytes?.size?.toDouble()!!


        val typeFile: DoBBackend.TypeFile
        val data: String

        // Evidence codes used here are 500 front, 600 back, 800 passport and 850 certificate.
        // Certificate bytes go into the same ObCore.scanPassport slot as passport bytes.
        when (scanSide) {
            800 -> {
                ObCore.scanPassport = jpegBytes
                typeFile = DoBBackend.TypeFile.TYPE_FILE_PASSPORT
                typeStep = ObStepType.PASSPORT
                // NO_WRAP gives one line with no newlines. Base64 turns every 3 bytes into 4
                // characters, so a 300,000-byte JPEG is sent as 400,000 characters.
                data = Base64.encodeToString(ObCore.scanPassport, Base64.NO_WRAP)

            }
            850 -> {
                ObCore.scanPassport = jpegBytes
                typeFile = DoBBackend.TypeFile.TYPE_CERTIFICATE
                typeStep = ObStepType.CERTIFICATE
                data = Base64.encodeToString(ObCore.scanPassport, Base64.NO_WRAP)

            }
            500 -> {

                // ON_FRONT_CAPTURE_SENT fires here before the upload begins, and again from
                // onUploadFileFinish on success.
                ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_FRONT_CAPTURE_SENT)

                ObCore.scanFront = jpegBytes
                typeFile = DoBBackend.TypeFile.TYPE_FILE_FRONT
                typeStep = ObStepType.ID_FRONT
                data = Base64.encodeToString(ObCore.scanFront, Base64.NO_WRAP)
            }
            600 -> {

                ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_BACK_CAPTURE_SENT)

                ObCore.scanBack = jpegBytes
                typeFile = DoBBackend.TypeFile.TYPE_FILE_BACK
                typeStep = ObStepType.ID_BACK
                data = Base64.encodeToString(ObCore.scanBack, Base64.NO_WRAP)
            }
            else -> {
                // Any other code ends the step as a detection error. The return is required
                // because typeFile and data are left unassigned on this path.
                onCardDetectedError("Could not find preset scanSide")
                return
            }

        }

        // Both endpoints report back through this presenter. The upload-and-check callbacks
        // delegate to the plain upload handlers, so results are handled the same way.
        if (OBConfig.uploadAndCheck) {

            dobackend.uploadAndCheckFile(this, typeFile, data,ObCore.identifiers,ObCore.userId,ObCore.tokenAuth)

        } else {

            dobackend.uploadFile(this, typeFile, data,ObCore.userId,ObCore.tokenAuth)

        }
    }

    /**
     * Method to reset the progress for the upload file.
     */
    override fun onResetProgressUploadFile() {
        listener.onUpdateProgress(0)
    }

    /**
     * Method to update the progress for the upload file.
     */
    override fun updateProgressUploadFile(percentage: Int) {
        listener.onUpdateProgress(percentage)
    }

    /**
     * Method to fire when error ocurred on upload file.
     */
    override fun onUploadFileError(errorCode: ErrorCode) {

        // typeStep is set only in sendEvidence. If it is null, no capture-error event is sent, but
        // the step still ends with an error.
        typeStep?.let{ typeStep ->
            when (typeStep) {
                ObStepType.ID_FRONT -> {
                    ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_FRONT_CAPTURE_ERROR)
                }
                ObStepType.ID_BACK -> {
                    ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_BACK_CAPTURE_ERROR)
                }
                else -> {
                    //Nothing to do here.
                }
            }
        }

        ObCore.obStatusChanged
            .onStatusChanged(ObStatusInfo(ObStepType.getFromValue(docCaptureObject.stepTypeValue), ObStatusInfo.State.ERROR_UPLOAD_FILE))

        // Codes -12 to -20 become CHECK_DOC_ERROR only in upload-and-check mode. In plain upload
        // mode the same codes fall through to SEND_DOC_ERROR. -22 maps to YOUNGER_USER in either
        // mode.
        if (OBConfig.uploadAndCheck && (
                        errorCode.code == -12 || errorCode.code == -13
                        || errorCode.code == -14
                        || errorCode.code == -15 || errorCode.code == -16
                        || errorCode.code == -17
                        || errorCode.code == -18 || errorCode.code == -19
                        || errorCode.code == -20)) {

            obRouter.error(ObStepResultError(ObErrorCode.CHECK_DOC_ERROR.value()))

        } else {

            if (errorCode.code == -22) {

                obRouter.error(ObStepResultError(ObErrorCode.YOUNGER_USER.value()))

            } else {

                obRouter.error(ObStepResultError(ObErrorCode.SEND_DOC_ERROR.value()))
            }

        }

        ObCore.workflowListener?.onStepFinish(false, typeStep, errorCode)
        view.finishView()

    }

    /**
     * Method to fire when upload file is finished.
     */
    override fun onUploadFileFinish(jsonResponse: String) {

        typeStep?.let { type ->

            when (type) {
                ObStepType.ID_FRONT -> {
                    ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_FRONT_CAPTURE_SENT)
                }
                ObStepType.ID_BACK -> {
                    ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_BACK_CAPTURE_SENT)
                }
                else -> {
                    //Nothing to do here.
                }
            }
        }

        view.onUploadFinish()
        ObCore.obStatusChanged
                .onStatusChanged(ObStatusInfo(ObStepType.getFromValue(docCaptureObject.stepTypeValue), ObStatusInfo.State.UPLOADED))


        // Handler() binds to the calling thread's Looper, so this callback must arrive on a Looper
        // thread. Routing to the next step waits 1000 ms after onUploadFinish.
        Handler().postDelayed({

            val docCapture = ObDocCaptureStep.DocCaptureResultObject(
                    imageCaptured,
                    ObDocCaptureStep.EvidenceType.EvidenceTypeFromInt(docCaptureObject.evidenceType)
            )

            this.obRouter.next(docCapture, true, ObStepType.ID_FRONT, imageCaptured)
            view.finishView()
        }, 1000)

        // This runs at once, so the workflow listener hears of success about a second before
        // obRouter.next and finishView.
        ObCore.workflowListener?.onStepFinish(true, typeStep, imageCaptured)
    }

    /**
     * Method to reset the progress for the upload file and check.
     */
    override fun onResetProgressUploadAndCheckFile() {
        listener.onUpdateProgress(0)
    }

    /**
     * Method to update the progress for the upload file and check.
     */
    override fun updateProgressUploadAndCheckFile(percentage: Int) {
        listener.onUpdateProgress(percentage)
    }

    /**
     * Method to fire when error ocurred on upload file and check.
     */
    override fun onUploadAndCheckFileError(errorCode: ErrorCode) {
        onUploadFileError(errorCode)
    }

    /**
     * Method to fire when upload file and check is finished.
     */
    override fun onUploadAndCheckFileFinish(jsonResponse: String) {
        onUploadFileFinish(jsonResponse)
    }


    /**
     * Triggers when the timer for errors expire.
     */
    override fun onExpired() {

        // Acts only while no image has been captured, since processingImage sets capturedImage.
        // Outside PHOTO mode the camera button hint is shown. In PHOTO mode the timeout is only
        // logged as a BAM event.
        if (!capturedImage) {
            if (view.getBottomBarFragmentMode() != BottomBarMode.PHOTO) {
                view.showCameraButtonInstructions()
            } else {
                ObCore.obBAM!!.addEvent(ObEvents.TIMEOUT)
            }
        }
    }

    /**
     * Method to finish the capture document.
     */
    override fun finished(error: ObErrorCode) {
        // Only the first call reports an error and closes the view. The no-argument overload below
        // does not check or set this flag.
        if (!finish) {

            finish = true
            this.obRouter.error(ObStepResultError(error.value()))

            view.finishView()
        }
    }

    /**
     * Method to finish the capture document as interrupted.
     */
    override fun finished() {
        this.obRouter.error(ObStepResultError(ObErrorCode.DOC_SCAN_INTERRUPTED.value()))
        view.finishView()
    }

    /**
     * On every tick of the detection timer, this method is called.
     */
    override fun onTick(ticks: Long) {
        view.onTick(ticks)
    }

    /**
     * Method to update the frame of the camera based on the image detected.
     */
    override fun onEdgeUpdate(dInfo: DetectionInfo?) {
        view.onEdgeUpdate(dInfo)
    }

    /**
     * Method to fire when the document has been detected.
     */
    override fun onCardDetected(detectedBitmap: Bitmap?) {

        // This is assigned before the null check, so a null detection also clears any earlier
        // bitmap.
        imageCaptured = detectedBitmap

        val intent = Intent()
        Util.writeCapturedHDCardImage(intent, detectedBitmap)

        val bitmap = imageCaptured
        if (bitmap == null) {
            onCardDetectedError("Could not find result bitmap")
            return
        }

        ObCore.dobLog?.debug(logTag, "onCardDetected()")

        view.onCardDetected(bitmap)

        // A value of 0 skips the upload and routes to the next step straight away. Any other value
        // hands the bitmap to the view.
        if (docCaptureObject.interactWithSaas.equals(0.toByte())) {

            val docCapture = ObDocCaptureStep.DocCaptureResultObject(
                    detectedBitmap,
                    ObDocCaptureStep.EvidenceType.EvidenceTypeFromInt(docCaptureObject.evidenceType))

            this.obRouter.next(docCapture, true, ObStepType.ID_FRONT, imageCaptured)
            view.finishView()
        } else {

            view.fragmentActive(bitmap)
        }
    }



    /**
     * Returns the document scanner.
     */
    override fun getDocummentScanner(): DocumentScanner{
        return this.documentScanner
    }

    /**
     * Method to set change the bottom bar state.
     */
    override fun processingImage() {
        capturedImage = true
        stopTimer()

        // Every evidence type except 600 shows the front processing mode.
        when (docCaptureObject.evidenceType) {
            500 -> {
                view.changeBottomBarFragmentMode(BottomBarMode.PROCESSING_FRONT)
            }
            600 -> {
                view.changeBottomBarFragmentMode(BottomBarMode.PROCESSING_BACK)
            }
            else -> {
                view.changeBottomBarFragmentMode(BottomBarMode.PROCESSING_FRONT)
            }
        }
    }

    /**
     * Method to fire when detected finish with error.
     */
    override fun onCardDetectedError(msg: String?) {
        this.obRouter.error(ObStepResultError(ObErrorCode.DOC_DETECTED_ERROR_RESULT.value()))
        view.finishView()
    }

    /**
     * Method to vibrate the device.
     */
    override fun vibrate() {
        try {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // A repeat index of -1 plays the pattern once. Failures such as a missing vibrator
            // service or permission are logged instead of being thrown.
            v.vibrate(Constants.VIBRATE_PATTERN, -1)
        } catch (e: Exception) {
            ObCore.dobLog?.warning(logTag, "Exception while attempting to vibrate: " + e)
        }

    }

    /**
     * Method to set the interactive message type for the view.
     */
    override fun setUiInteractiveMessages(code: Int) {
        this.interactiveMessageType = code
    }

    /**
     * Method to fire when the first frame is detected.
     */
    override fun onFirstFrame(orientation: Int) {
        ObCore.dobLog!!.debug(logTag, "onFirstFrame($orientation)")
        view.onFirstFrame(orientation)
    }

    /**
     * Method to set change the state to detection success.
     */
    override fun setUiToDetectionSuccess() {
        view.setUiToDetectionSuccess()
    }

    override fun sendBAMEvent(event: ObEvents, description: String?) {
        // A null or empty description sends the event without a description.
        if (description == null || description.isEmpty()) {
            ObCore.obBAM?.let {
                (it.addEvent(event))
            }

        } else {
            ObCore.obBAM?.let {
                (it.addEvent(event, description))
            }
        }

    }

    companion object {
        val TAG = "DocumentIOActivityPresenterImp"
    }

}
