/*
 * Runs the document capture screen and leaves the scanner, timer, speech and upload to a
 * DocumentIOActivityPresenterImp. The activity keeps the views and the scanning flag, and forwards
 * each lifecycle callback to the presenter. Scanning starts in onResume once the camera permission
 * is held, and it pauses in onPause or when a crop arrives. After a crop, fragmentActive either
 * shows the confirm/repeat panel or goes straight to confirmCapture, which switches the bar to
 * PERCENT and sends the evidence. repeatCapture clears the captured flag and scans again.
 */
package com.zenmeto.onboarding.capturer.view.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.zenmeto.R
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObPreview
import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo
import com.zenmeto.onboarding.capturer.presenter.DocumentIOActivityPresenterImp
import com.zenmeto.onboarding.capturer.protocol.DocumentIOContract
import com.zenmeto.onboarding.commons.entity.BottomBarItem
import com.zenmeto.onboarding.commons.entity.BottomBarMode
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.doc.ObDocCaptureStep
import com.zenmeto.onboarding.commons.entity.step.doc.ObDocCaptureStep.EvidenceType
import com.zenmeto.onboarding.commons.view.fragments.BottomBarFragment
import com.zenmeto.onboarding.commons.view.fragments.HelpFragment
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer.VoiceStep
import com.zenmeto.textos.OBStrings

/**
 * Captures one side of a document: the camera preview with the guide frame, automatic capture
 * when the document fills the guide, manual capture with the camera button after the timeout, the
 * crop shown for confirmation (when the preview switch is on) and the upload with its progress.
 */
class DocumentIOActivity : ObBaseActivity(), DocumentIOContract.View,
    DocumentIOContract.Presenter.CardIOActivityPresenterListener,
    BottomBarFragment.OnCameraButtonClickListener, HelpFragment.OnVisibleListener {

    /**
     * Set in onCreate before any other callback can use it.
     */
    private lateinit var presenter: DocumentIOContract.Presenter
    private lateinit var docCaptureObject: ObDocCaptureStep.DocCaptureObject
    private lateinit var evidenceType: EvidenceType
    private val bottomBar = BottomBarFragment.newInstance(BottomBarMode.PROGRESS, null)
    private var helpFragment: HelpFragment? = null
    /**
     * True only between a successful resumeScanning and the next pauseScanning, so neither call is
     * made twice in a row.
     */
    private var scanning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_io)
        // The !! throws if the launching intent lacks "doc_capture_object", so that extra is
        // required.
        docCaptureObject = intent.getParcelableExtra("doc_capture_object")!!
        evidenceType = EvidenceType.EvidenceTypeFromInt(docCaptureObject.evidenceType)
        presenter = DocumentIOActivityPresenterImp(this, this, docCaptureObject, this)
        presenter.onCrateActivity()

        val texts = docCaptureObject.stylesStringsDocCaptureStep
        findViewById<TextView>(R.id.tv_document_title).text = texts?.title
        findViewById<TextView>(R.id.tv_inside_guide).text = texts?.holdDocumentInsideGuide
        // Stored under "item" in the bar's arguments before loadFragment attaches it.
        bottomBar.arguments?.putSerializable("item", BottomBarItem(iconFor(evidenceType), texts?.guideText))
        loadFragment(bottomBar, R.id.fl_bottom_bar)
        helpFragment = HelpFragment.newInstance(ObStep.ObStepType.getFromValue(docCaptureObject.stepTypeValue))
        loadFragment(helpFragment, R.id.fl_help)
        findViewById<View>(R.id.iv_help).setOnClickListener { helpFragment?.show() }
        findViewById<AppCompatButton>(R.id.bt_preview_continue).apply {
            text = OBStrings.view.captureCheck.button.ok.text
            setOnClickListener { confirmCapture() }
        }
        findViewById<AppCompatButton>(R.id.bt_preview_repeat).apply {
            text = OBStrings.view.captureCheck.button.retry.text
            setOnClickListener { repeatCapture() }
        }
        // The scanner's isRepeat comes from the "is_preview_document" extra and defaults to false
        // when it is absent.
        presenter.getDocummentScanner().isRepeat = intent.getBooleanExtra("is_preview_document", false)
    }

    override fun onStart() {
        super.onStart()
        presenter.onStartActivity()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; without the permission the request's answer comes back through
        // onRequestCamera.
        if (hasCameraPermission()) startScanning() else requestCamera()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPauseActivity()
        // Paused only if running, and the flag is cleared so the next onResume can start the
        // camera again.
        if (scanning) {
            presenter.getDocummentScanner().pauseScanning()
            scanning = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroyActivity()
    }

    override fun onRequestCamera(resultCode: Int) {
        // A refused permission ends the step with CAMERA_PERMISSION_REJECTED instead of scanning.
        if (resultCode == RESULT_OK) startScanning() else presenter.finished(ObErrorCode.CAMERA_PERMISSION_REJECTED)
    }

    private fun startScanning() {
        // Does nothing while a capture is pending, so returning to the screen over the preview
        // panel does not reopen the camera.
        if (scanning || presenter.capturedImage) return
        // The boolean from resumeScanning becomes the flag; false ends the step with
        // DOC_FATAL_ERROR, and no timer or voice starts.
        scanning = presenter.getDocummentScanner().resumeScanning(findViewById<SurfaceView>(R.id.sv_camera_preview).holder)
        if (!scanning) {
            presenter.finished(ObErrorCode.DOC_FATAL_ERROR)
            return
        }
        // The timer starts only after the camera is running, followed by the automatic-capture
        // prompt.
        presenter.startTimer()
        presenter.speech(voice(manual = false))
    }

    /**
     * Only the ID front and back have a separate manual prompt; passport and certificate get the
     * same prompt either way.
     */
    private fun voice(manual: Boolean): VoiceStep = when (evidenceType) {
        EvidenceType.DOCUMENT_FRONT -> if (manual) VoiceStep.ID_FRONT_MANUAL else VoiceStep.ID_FRONT
        EvidenceType.DOCUMENT_BACK -> if (manual) VoiceStep.ID_BACK_MANUAL else VoiceStep.ID_BACK
        EvidenceType.PASSPORT -> VoiceStep.PASSPORT
        EvidenceType.CERTIFICATE -> VoiceStep.CERTIFICATE
    }

    /**
     * Passport, certificate and any other type fall to the configured passport icon.
     */
    private fun iconFor(type: EvidenceType): Int = when (type) {
        EvidenceType.DOCUMENT_FRONT -> R.drawable.ic_front_vec
        EvidenceType.DOCUMENT_BACK -> R.drawable.ic_back_vec
        else -> ObStyles.logo.iconPassportImage
    }

    /**
     * PERCENT mode is set before sendEvidence, so the percentages passed to onUpdateProgress have
     * a bar to show them in.
     */
    private fun confirmCapture() {
        findViewById<View>(R.id.ll_preview).visibility = View.GONE
        changeBottomBarFragmentMode(BottomBarMode.PERCENT)
        presenter.sendEvidence()
    }

    /**
     * Resets the captured flag and the scanner's detection counts and puts the bar back in
     * PROGRESS before startScanning, whose guard would otherwise skip the restart.
     */
    private fun repeatCapture() {
        findViewById<View>(R.id.ll_preview).visibility = View.GONE
        presenter.capturedImage = false
        presenter.getDocummentScanner().resetTimesForDetection()
        changeBottomBarFragmentMode(BottomBarMode.PROGRESS)
        scanning = false
        startScanning()
    }

    override fun onCameraButtonClick() {
        // Manual capture; this is the path available after showCameraButtonInstructions switches
        // the bar to PHOTO.
        presenter.getDocummentScanner().capturePicture()
    }

    override fun onShow() {}

    override fun onDismiss() {}

    override fun onUpdateProgress(percent: Int) {
        // Posted with runOnUiThread, which runs at once when already on the UI thread and queues
        // otherwise.
        runOnUiThread { bottomBar.updatePercent(percent) }
    }

    // DocumentIOContract.View

    override fun finishView() {
        // The presenter is told before the activity finishes.
        presenter.onFinishActivity()
        finish()
    }

    override fun onUploadFinish() {
        changeBottomBarFragmentMode(BottomBarMode.CHECK)
    }

    override fun getBottomBarFragmentMode(): BottomBarMode? = bottomBar.getMode()

    override fun showCameraButtonInstructions() {
        // Called when the presenter switches to manual capture: PHOTO mode shows the camera
        // button, and the manual voice prompt plays.
        runOnUiThread {
            changeBottomBarFragmentMode(BottomBarMode.PHOTO)
            presenter.speech(voice(manual = true))
        }
    }

    override fun onTick(ticks: Long) {}

    override fun onEdgeUpdate(dInfo: DetectionInfo?) {
        // The capture colour needs all four sides: three sides, or a null dInfo, leaves the frame
        // white.
        val color = if (dInfo?.detected() == true) ObStyles.frameDetector.captureState.capturedColor else R.color.white
        findViewById<View>(R.id.v_guide_frame).background.setTint(ContextCompat.getColor(this, color))
    }

    override fun onCardDetected(bitmap: Bitmap) {
        findViewById<ImageView>(R.id.iv_capture_preview).setImageBitmap(bitmap)
    }

    /** The captured crop: shown for confirmation while the preview switch is on, else sent at once. */
    override fun fragmentActive(bitmap: Bitmap) {
        // The camera stops before the crop is shown or sent, so no further frames reach the
        // scanner.
        if (scanning) {
            presenter.getDocummentScanner().pauseScanning()
            scanning = false
        }
        // ObPreview.previewDocument decides whether the user confirms the crop or it is sent at
        // once.
        if (ObPreview.previewDocument) {
            findViewById<TextView>(R.id.tv_preview_title).text = OBStrings.view.captureCheck.title.text
            findViewById<View>(R.id.ll_preview).visibility = View.VISIBLE
        } else {
            confirmCapture()
        }
    }

    override fun changeBottomBarFragmentMode(mode: BottomBarMode) {
        bottomBar.setMode(mode)
    }

    override fun onFirstFrame(orientation: Int) {
        // The first frame's orientation is kept in the presenter for later use.
        presenter.frameOrientation = orientation
    }

    override fun setUiToDetectionSuccess() {
        changeBottomBarFragmentMode(BottomBarMode.CHECK)
    }
}
