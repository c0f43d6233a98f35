/*
 * Runs the MRZ capture screen: it picks a camera preview implementation by API level, sends each
 * preview frame with the on-screen guide rectangle to the image-processing interactor, and accepts
 * a detected document only when its MRZ type matches OBConfig.mrzType. On acceptance it stops
 * processing, releases the camera, stores the MRZ in ObCore, Base64-encodes its JSON and uploads
 * it, then routes to the next step or to an error. A Timer started on resume and cancelled on
 * pause ends the step with a timeout error on expiry. The fields mrz, lastDocumentoDetectado and
 * flashLigthState carry state between these callbacks.
 */
package com.zenmeto.onboarding.mrz.presenter

import android.Manifest
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import com.zenmeto.dobbackend.DoBBackend
import com.zenmeto.dobbackend.DoBBackendImp
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.capturer.entity.mrz.MRZData
import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError
import com.zenmeto.onboarding.commons.presenter.ObTimerTask
import com.zenmeto.onboarding.commons.router.ObRouter
import com.zenmeto.onboarding.mrz.interactors.ProcessImageInteractor
import com.zenmeto.onboarding.mrz.model.DocumentResult
import com.zenmeto.onboarding.mrz.protocol.MrzContract
import com.zenmeto.onboarding.mrz.view.Camera2PreviewImp
import com.zenmeto.onboarding.mrz.view.CameraPreview
import com.zenmeto.onboarding.mrz.view.CameraPreviewImp
import com.zenmeto.onboarding.mrz.view.OverlayMRZCapturerView
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer
import com.zenmeto.pruebaocr.interactors.ProcessImageInteractorImp
import com.zenmeto.pruebaocr.view.MrzReaderActivity

import java.util.Timer

/**
 * Implements five listener interfaces so that the camera, the interactor, the backend upload and
 * the timer all call back into this one object.
 */
class MrzReaderActivityPresenterImp : MrzContract.Presenter, CameraPreview.CameraPreviewListener, ProcessImageInteractor.ProcessImageListener, DoBBackend.DoBBackendListener.UploadFileListener, ObTimerTask.TimerTaskListener {

    private val viewListener: MrzContract.View.ViewListener
    private val activity: MrzReaderActivity
    private val displayMetrics: DisplayMetrics
    private val context: Context
    private val textureView: TextureView
    private val framePreview: FrameLayout
    private val captureZone: OverlayMRZCapturerView
    private val  view: MrzContract.View
    /**
     * A permission result with this request code ends the step with a permissions error and closes
     * the activity. Results with any other code are passed on to the activity.
     */
    private val  PERMISSIONS_CAMERA_STORAGE: Int = 19120
    /**
     * Set only by the onFlashLigthOn and onFlashLigthOff callbacks, not by the click itself.
     * flashButtonClick reads it to decide which direction to toggle.
     */
    private var flashLigthState: FlashLigthState
    val cameraPreview : CameraPreview

    private val speechSynthesizer : SpeechSynthesizer
    private val processImageInteractor: ProcessImageInteractor
    private val obRouter = ObRouter()
    /**
     * Replaced in startTimer because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private var detectionTimer: Timer = Timer()

    /**
     * Set when a matching document is read. It is sent to the backend and handed to the workflow
     * listener and the router.
     */
    var mrz: MRZData? = null

    /**
     * Starts as OTHER. onProcess ignores a result of the same type as the last accepted one, so an
     * accepted document is not uploaded a second time.
     */
    var lastDocumentoDetectado = DocumentResult.DocumentType.OTHER

    private enum class FlashLigthState {
        ON, OFF
    }

    constructor(viewListener: MrzContract.View.ViewListener, activity: MrzReaderActivity, displayMetrics: DisplayMetrics, context: Context, textureView: TextureView, framePreview: FrameLayout, captureZone: OverlayMRZCapturerView, view: MrzContract.View) {
        this.viewListener = viewListener
        this.activity = activity
        this.displayMetrics = displayMetrics
        this.context = context
        this.textureView = textureView
        this.framePreview = framePreview
        this.captureZone = captureZone
        this.view = view
        this.flashLigthState = FlashLigthState.OFF
        // On API 21 and later, Camera2 draws into the TextureView. On older devices the legacy
        // preview goes into framePreview and the TextureView is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textureView.visibility = View.VISIBLE
            this.cameraPreview = Camera2PreviewImp(this.displayMetrics, this.context, this.textureView, this)
        } else {
            textureView.visibility = View.GONE
            this.cameraPreview = CameraPreviewImp(this.context, this.framePreview, this)
        }
        this.speechSynthesizer = SpeechSynthesizer(this.context)
        this.processImageInteractor = ProcessImageInteractorImp(this)
    }

    /**
     * Pairs with onResumeActivity: the camera and the timeout are released and stopped here and
     * restarted there, so the timeout counts only while the screen is visible.
     */
    override fun onPauseActivity() {
        this.cameraPreview.release()
        stopTimer()
    }

    override fun onResumeActivity() {
        this.cameraPreview.connect()
        startTimer()
    }

    override fun onRequestPermisionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_CAMERA_STORAGE){
            ObCore.obBAM?.addEvent(ObEvents.REJECT_PERMISSIONS, "El usuario ha rechazado los permisos de cámara")
            ObRouter().error(ObStepResultError(ObErrorCode.PERMISSIONS_CAMERA_STORAGE.value()))
            activity.finish()
        }else{
            activity.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityCreate() {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        // Opens the analytics screen. TD1 maps to the ID capture screen, and every other MRZ type
        // maps to the passport screen.
        ObCore.obBAM?.start(if (OBConfig.mrzType == MRZTypes.TD1) ObScreen.MRZ_ID_CAPTURE else ObScreen.MRZ_PASSPORT_CAPTURE)
    }

    /**
     * Only asks the preview to switch. The state field and the button change later, when the flash
     * callback arrives.
     */
    override fun flashButtonClick() {
        if (this.flashLigthState == FlashLigthState.OFF) {
            this.cameraPreview.turnFlashLigthOn()
        } else {
            this.cameraPreview.turnFlashLigthOff()
        }
    }

    /**
     * Start timer.
     */
    private fun startTimer() {
        this.detectionTimer = Timer()
        // ObTimerTask receives the configured timeout and this listener. It is scheduled with no
        // delay and a 1000 ms period, and it reports expiry through onExpired.
        val timeOut : Long = OBConfig.stepMaxTimeout.toLong()
        val ttask = ObTimerTask(timeOut,this)
        this.detectionTimer.schedule(ttask, 0, 1000)
    }


    /**
     * Stop timer.
     */
    private fun stopTimer() {
        this.detectionTimer.cancel()
    }

    override fun onExpired() {
        obRouter.error(ObStepResultError(ObErrorCode.MRZ_SCAN_TIMEOUT.value()))
        activity.finish()
    }

    /**
     * Synchronized so that frames arriving from camera callbacks reach the interactor one at a
     * time. The guide rectangle's float edges are truncated to ints and turned into a width and
     * height. For example, left 30.6 and right 1050.2 become x 30 and width 1020.
     */
    @Synchronized
    override fun onUpdatePreview(preview: Bitmap?, rotation: Float) {
        if (preview != null) {
            val guideRect = this.captureZone.getCardGuidePositions()

            this.processImageInteractor.processImage(preview, this.textureView.width, this.textureView.height, guideRect.left.toInt(), guideRect.top.toInt(),
                    guideRect.right.toInt() - guideRect.left.toInt(), guideRect.bottom.toInt() - guideRect.top.toInt(), rotation)
        }
    }

    override fun onCameraConnectError(message: String) {
        Toast.makeText(this.context, "Error al conectar la cámara", Toast.LENGTH_SHORT).show()
    }

    override fun onCameraConnectOk() {
        if (OBConfig.mrzType == MRZTypes.TD1) {
            // The voice prompt is delayed 3000 ms after the camera connects. TD1 gets the ID
            // prompt, TD3 gets the passport prompt, and any other type gets no prompt.
            Handler().postDelayed({ speechSynthesizer.speech(SpeechSynthesizer.VoiceStep.MRZ_ID) }, 3000)
        } else if(OBConfig.mrzType == MRZTypes.TD3){
            Handler().postDelayed({ speechSynthesizer.speech(SpeechSynthesizer.VoiceStep.MRZ_PASSPORT) }, 3000)
        }
    }

    override fun onFlashLigthOn() {
        this.flashLigthState = FlashLigthState.ON
        this.viewListener.onFlashButtonEnabled()
    }

    override fun onFlashLigthOff() {
        this.flashLigthState = FlashLigthState.OFF
        this.viewListener.onFlashButtonDisabled()
    }

    override fun onErrorProcess(error: String) {
        Toast.makeText(this.context, "Error al procesar la imagen", Toast.LENGTH_SHORT).show()
    }

    override fun onProcess(documentResult: DocumentResult) {

        // Goes on only for a passport or ID card whose type differs from the last accepted
        // document.
        if ((documentResult.documentType == DocumentResult.DocumentType.PASSPORT || documentResult.documentType == DocumentResult.DocumentType.ID_CARD) && documentResult.documentType != lastDocumentoDetectado && documentResult.documentType != DocumentResult.DocumentType.OTHER) {
            // PASSPORT maps to TD3 and ID_CARD maps to TD1.
            val type = if(documentResult.documentType == DocumentResult.DocumentType.PASSPORT )MRZTypes.TD3 else MRZTypes.TD1
            val mrzLines = documentResult.mrzLines

            // A document of the wrong kind is ignored and scanning continues. For example, with
            // TD1 configured, a detected passport gives TD3 and is skipped.
            if (mrzLines != null && type == OBConfig.mrzType) {
                // Processing stops and the camera is released before the upload starts, so later
                // frames cannot trigger a second upload.
                processImageInteractor.stopProcess()
                this.cameraPreview.release()
                this.mrz = MRZData(mrzLines, type)
                ObCore.mrzData = this.mrz
                lastDocumentoDetectado = documentResult.documentType

                // Upload mrz
                this.uploadMRZ(this.mrz!!)
            }
        }
    }

    private fun uploadMRZ(mrz: MRZData) {

        this.mrz = mrz
        this.activity.showProgress(null)

        // The MRZ JSON text is converted to bytes and Base64-encoded without line breaks,
        // producing a single-line payload.
        val jsonDataBase64 = Base64.encodeToString(mrz.toJSON().toString().toByteArray(), Base64.NO_WRAP)

        // Starts as DES, and the CUSTOM branch leaves it unchanged, so CUSTOM uploads use DES.
        var environment =  com.zenmeto.dobbackend.DoBBackend.Environment.DES

        when( OBConfig.environment ){
            OBConfig.Environment.DES -> {
                environment = com.zenmeto.dobbackend.DoBBackend.Environment.DES
            }
            OBConfig.Environment.PRE -> {
                environment = com.zenmeto.dobbackend.DoBBackend.Environment.PRE
            }
            OBConfig.Environment.PRO -> {
                environment = com.zenmeto.dobbackend.DoBBackend.Environment.PRO
            }
            OBConfig.Environment.API -> {
                environment = com.zenmeto.dobbackend.DoBBackend.Environment.API
            }
            OBConfig.Environment.DEMO -> {
                environment = com.zenmeto.dobbackend.DoBBackend.Environment.DEMO
            }
            OBConfig.Environment.CUSTOM -> {}
        }

        // A new backend instance is created for each upload with the configured bearer, and upload
        // results come back to this presenter.
        val dobBackend = DoBBackendImp.init(environment, bearer = OBConfig.bearer)
        dobBackend.uploadFile(this, DoBBackend.TypeFile.TYPE_FILE_DATA_MRZ, jsonDataBase64, ObCore.userId, ObCore.tokenAuth)
    }

    /**
     * On failure the progress dialog is dismissed, the router gets a fatal evidence error, the
     * workflow listener is told the MRZ step failed, and the activity closes.
     */
    override fun onUploadFileError(errorCode: ErrorCode) {
        this.activity.dismissProgress()
        obRouter.error(ObStepResultError(ObErrorCode.SEND_EVIDENCES_FATAL_ERROR.value()))
        ObCore.workflowListener?.onStepFinish(false, ObStep.ObStepType.MRZ, null)
        this.activity.finish()
    }

    /**
     * Upload progress is not shown, so this and the reset callback are left empty.
     */
    override fun updateProgressUploadFile(percentage: Int) {

    }

    override fun onResetProgressUploadFile() {

    }

    /**
     * On success the workflow listener receives the MRZ data before the router moves on to the
     * next step.
     */
    override fun onUploadFileFinish(jsonResponse: String) {

        this.activity.dismissProgress()
        ObCore.workflowListener?.onStepFinish(true, ObStep.ObStepType.MRZ, mrz)
        goFoward()
    }

    private fun goFoward() {
        obRouter.next(null, true, ObStep.ObStepType.MRZ, mrz)
        this.activity.finish()
    }

    /**
     * In portrait the guide spans the width minus a 3% margin on each side and is centered
     * vertically. For example, 1080x1920 with ratio 1.58 gives a 32.4 margin, width 1015.2 and
     * height 642.5, so the result is Rect(32, 638, 1047, 1281).
     */
    override fun getGuideFrame(previewWidth: Int, previewHeight: Int, documentAspectRatio: Float): Rect {

        val guideFrame = Rect()

        val orientation = this.activity.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the guide first fills the height minus a 3% margin on each side. For
            // example, 1920x1080 with ratio 1.58 gives height 1015.2 and width 1604.0, centered to
            // Rect(157, 32, 1762, 1047).
            var cameraMarginHeight = 0.03f * previewHeight
            var guideHeight = previewHeight - cameraMarginHeight * 2f

            var guideWidth = guideHeight * documentAspectRatio
            val cameraMarginWidth: Float
            // If the height-based width is wider than the preview, the guide is fitted to the
            // width with a 3% margin instead. The height is then recomputed from the aspect ratio
            // and the guide is centered vertically.
            if (guideWidth > previewWidth) {
                cameraMarginWidth = 0.03f * previewWidth
                guideWidth = previewWidth - cameraMarginWidth * 2f
                guideHeight = guideWidth / documentAspectRatio

                cameraMarginHeight = (previewHeight - guideHeight) / 2
            } else {
                cameraMarginWidth = (previewWidth - guideWidth) / 2
            }

            guideFrame.left = cameraMarginWidth.toInt()
            guideFrame.top = cameraMarginHeight.toInt()
            guideFrame.right = (cameraMarginWidth + guideWidth).toInt()
            guideFrame.bottom = (cameraMarginHeight + guideHeight).toInt()
        } else {
            val cameraMargin = 0.03f * previewWidth
            val guideWidth = previewWidth - cameraMargin * 2f
            val guideHeight = guideWidth / documentAspectRatio
            val guideMarginHeight = (previewHeight - guideHeight) / 2f

            guideFrame.left = cameraMargin.toInt()
            guideFrame.top = guideMarginHeight.toInt()
            guideFrame.right = (cameraMargin + guideWidth).toInt()
            guideFrame.bottom = (guideMarginHeight + guideHeight).toInt()
        }

        return guideFrame
    }

    /**
     * Reports the given error to the router before the view closes itself.
     */
    override fun finished(error: ObErrorCode) {
        obRouter.error(ObStepResultError(error.value()))
        view.finishView()
    }

    /**
     * The camera is released in onPauseActivity. This method only stops frame processing and frees
     * the speech synthesizer.
     */
    override fun onDestroyActivity() {
        processImageInteractor.stopProcess()
        this.speechSynthesizer.release()
    }

    /**
     * Each tick is ignored; only expiry ends the step.
     */
    override fun onTick(ticks: Long) {

    }
}
