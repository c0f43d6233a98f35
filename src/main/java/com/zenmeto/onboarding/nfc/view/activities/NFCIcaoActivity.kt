/*
 * Runs the NFC document-reading step of the onboarding workflow. The document number, date of
 * birth and date of expiry come either from the step data in the intent or from ObCore.mrzData,
 * and they become an NFCBACKey while an instructions fragment is on screen. A found tag arrives
 * through a reader callback or through onNewIntent, and both paths set readInProgress before
 * swapping in NfcReaderFragment. The reader reports back through NFCResultListener. On success the
 * JSON result goes to ObCore and the workflow listener, and is then uploaded Base64-encoded, with
 * the backend's upload callbacks sending the workflow forward or to an error. Each launch also
 * starts a repeating ObTimerTask whose onExpired ends the step with a timeout error.
 */
package com.zenmeto.onboarding.nfc.view.activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zenmeto.R
import com.zenmeto.dobbackend.DoBBackend
import com.zenmeto.dobbackend.DoBBackendImp
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.bam2.entity.enums.ObBamButton
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.ObStatusChanged
import com.zenmeto.onboarding.commons.entity.ObStatusInfo
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError
import com.zenmeto.onboarding.commons.entity.step.nfc.ObNFCStep
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.presenter.ObTimerTask
import com.zenmeto.onboarding.commons.router.ObRouter
import com.zenmeto.onboarding.nfc.NFCResultListener
import com.zenmeto.onboarding.nfc.entity.NFCBACKey
import com.zenmeto.onboarding.nfc.entity.NFCDataRequest
import com.zenmeto.onboarding.nfc.entity.NFCErrorCode
import com.zenmeto.onboarding.nfc.entity.NFCInstructionsMode
import com.zenmeto.onboarding.nfc.entity.NFCUtils
import com.zenmeto.onboarding.nfc.view.fragments.NfcInstructionsFragment
import com.zenmeto.onboarding.nfc.view.fragments.NfcReaderFragment
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer
import com.zenmeto.textos.OBStrings

import java.util.Timer

import kotlin.text.Charsets

import org.json.JSONObject
import org.spongycastle.jce.provider.BouncyCastleProvider

import java.security.Security

/**
 * Activity workflow step for the NFC step.
 * Apart from regular step initialization, it receives set of access keys to retrieve data
 * from documents.
 * During the step the instructions and reader fragments are shown.
 */
class NFCIcaoActivity : ObBaseActivity(), ObTimerTask.TimerTaskListener,
    NFCResultListener, DoBBackend.DoBBackendListener.UploadFileListener {

    /**
     * Created at the end of onCreate; startNFC and stopNFC dereference it with !!, so neither may
     * run before onCreate has finished.
     */
    private var mNfcUtils: NFCUtils? = null
    /**
     * Stays null until startNFC finds all three document fields non-empty; showReaderFragment
     * passes whatever it holds to NfcReaderFragment.
     */
    private var nfcbacKey: NFCBACKey? = null

    /**
     * Set true when a tag starts a read, and again in goForward; cleared by initLayout and
     * onNFCFailed. It blocks a second tag from restarting the reader, gates which fragment may
     * load, and picks which BAM screen onNFCSuccess and onUploadFileError finish.
     */
    private var readInProgress: Boolean = false
    private var nfcInstructionsFragment: NfcInstructionsFragment? = null
    private var nfcReaderFragment: NfcReaderFragment? = null
    /**
     * Holds the "bring the document close" dialog from openDialog, so tag discovery can dismiss
     * it; the dialogs in the two show...Dialog methods use local variables of the same name
     * instead.
     */
    private var alertDialog: AlertDialog? = null
    private var speechSynthesizer: SpeechSynthesizer? = null
    /**
     * Set by initLayout so that onResume does not build the layout a second time after onCreate.
     */
    private var isLayoutInit: Boolean = false

    // Attributes to set NFCBACKey
    private var documentNumber: String = ""
    private var dateOfExpiry: String = ""
    /**
     * An empty string marks a missing value; startNFC ends the step with NFC_EMPTY_BAC if any one
     * of the three is empty.
     */
    private var dateOfBirth: String = ""

    // Attributes to stop timer when step finish
    private var obTimerTask: ObTimerTask? = null
    /**
     * startTimer cancels the previous Timer before replacing it, so at most one detection timer
     * runs at a time.
     */
    private var detectionTimer: Timer? = null

    /**
     * True from onSaveInstanceState until the next onResume; while it is true, showInstructions
     * and showReaderFragment load no fragment.
     */
    private var saveInstance: Boolean = false
    /**
     * Backend response stored by onUploadFileFinish and handed to obRouter.next in executeCurrent;
     * it is still null if executeCurrent runs through retryStep before any upload has finished.
     */
    var jsonResponseNfc: String? = null
    private var nfcStepDataObject: ObNFCStep.NFCStepDataObject? = null
    private var obStepType: ObStep.ObStepType? = null
    /**
     * Read once from ObCore when the activity is constructed; every status report uses a safe
     * call, so a null listener means no reports are sent.
     */
    private val obStatusChanged: ObStatusChanged? = ObCore.obStatusChanged

    private val obRouter = ObRouter()

    /**
     * Starts the activity, obtains the NFCStepDataObject that contains information about the
     * configuration of the nfc, reads the keys to be able access the contactless sensors.
     *
     * @param savedInstanceState The data we send to the activity when starting it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_icao)
        // The intent must carry this extra, because the cast to a non-null type throws when the
        // value is absent.
        nfcStepDataObject =
            intent.extras?.get(NFC_STEP_DATOBJECT) as ObNFCStep.NFCStepDataObject
        this.obStepType = ObStep.ObStepType.getFromValue(nfcStepDataObject!!.stepTypeValue)

        speechSynthesizer = SpeechSynthesizer(this)

        val extra = intent.extras

        // Step data wins whenever it has a document number, and its missing dates then become "".
        // For example, a document number with no dateOfBirth leaves dateOfBirth empty, MRZ data is
        // never consulted, and startNFC routes NFC_EMPTY_BAC. If both sources are absent, all
        // three fields stay "".
        if (extra != null && nfcStepDataObject!!.documentNumber != null) {
            documentNumber = nfcStepDataObject!!.documentNumber ?: ""
            dateOfBirth = nfcStepDataObject!!.dateOfBirth ?: ""
            dateOfExpiry = nfcStepDataObject!!.dateOfExpiry ?: ""
        } else {
            val mrzData = ObCore.mrzData
            if (mrzData != null) {
                documentNumber = mrzData.documentNumber ?: ""
                dateOfBirth = mrzData.getDateOfBirthFormatted() ?: ""
                dateOfExpiry = mrzData.getDateOfExpiryFormatted() ?: ""
            }
        }

        initLayout()

        mNfcUtils = NFCUtils(this)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning from the wireless settings screen reports START
        // again.
        obStatusChanged?.onStatusChanged(
            ObStatusInfo(
                this.obStepType,
                ObStatusInfo.State.START
            )
        )
    }

    override fun onResume() {
        super.onResume()
        // Cleared here so that fragments may load again once the activity is back in the
        // foreground.
        saveInstance = false
        if (!isLayoutInit) {
            initLayout()
        }
    }

    /**
     *
     * Shows the dialog that asks the user to bring the document close to the device.
     *
     */
    fun openDialog() {
        val visibleRect = Rect()
        val window = window
        window.setGravity(Gravity.CENTER)
        window.decorView.getWindowVisibleDisplayFrame(visibleRect)

        val builder = AlertDialog.Builder(this, R.style.MyDialog)
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.view_dialog_nfc, viewGroup, false)
        builder.setView(dialogView)
        alertDialog = builder.create()

        val closeButton = dialogView.findViewById<Button>(R.id.close_help_nfc)
        closeButton.text = OBStrings.view.nfcCapture.buttonDialog.text
        // Closing the dialog disables tag dispatch, so a document held near the device afterwards
        // is no longer picked up by the reader callback.
        closeButton.setOnClickListener {
            stopNFC()
            alertDialog!!.dismiss()
        }

        val dialogTitle = dialogView.findViewById<TextView>(R.id.tv_title_help_nfc)
        dialogTitle.text = OBStrings.view.nfcCapture.descriptionDialog.text

        val dialogImage = dialogView.findViewById<AppCompatImageView>(R.id.iv_dialog_nfc)
        val requestOptions =
            RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
        Glide.with(this).load(ObStyles.animation.nfc.nfcInfo.animation1).apply(requestOptions)
            .into(dialogImage)

        alertDialog!!.show()
    }

    /**
     *
     * We verify the availability of the nfc and if it is available we launch it, otherwise
     * we advise the user to do so, the same thing happens with the activation of the nfc.
     */
    fun startNFC(isError: Boolean) {
        // Four outcomes: no NFC hardware shows the not-available dialog; NFC turned off shows the
        // settings dialog; any empty document field routes an error and finishes; otherwise
        // reading starts.
        if (NFCUtils.isNfcAvailable(this)) {
            if (!NFCUtils.isNfcEnabled(this)) {
                showNfcNotEnableDialog()
            } else if (dateOfExpiry == "" || dateOfBirth == "" || documentNumber == "") {
                // Missing document information
                ObCore.obBAM!!.finish(ObScreen.NFC_INSTRUCTIONS)
                // The workflow error code here is the enum's ordinal, unlike the
                // ObErrorCode.value() codes used elsewhere in this class.
                obRouter.error(ObStepResultError(ObWorkflowError.NFC_EMPTY_BAC.ordinal))
                finish()
            } else {
                // Launch NFC
                nfcbacKey = NFCBACKey(documentNumber, dateOfBirth, dateOfExpiry)
                // The timer restarts on every launch, including relaunches from onNFCFailed.
                startTimer()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    openDialog()
                    // Only a launch the user starts (isError false) decrements countImage, which
                    // must be non-null here; retries after a failure pass true and leave it
                    // unchanged.
                    if (!isError) {
                        nfcInstructionsFragment?.let {
                            val countImage = it.countImage!! - 1
                            it.countImage = countImage
                        }
                    }

                    // runOnUiThread moves the handling to the main thread, so readInProgress, the
                    // dialog and the fragment swap are all changed there.
                    mNfcUtils!!.enableDispatch(object : NfcAdapter.ReaderCallback {
                        override fun onTagDiscovered(tag: Tag) {
                            runOnUiThread {
                                // Later discoveries are ignored while a read is running.
                                // alertDialog was set by openDialog just above.
                                if (!readInProgress) {
                                    alertDialog!!.dismiss()
                                    readInProgress = true
                                    showReaderFragment(tag)
                                }
                            }
                        }
                    })
                } else {
                    // Below KitKat no callback is given; onNewIntent is this class's handler for
                    // tag intents.
                    mNfcUtils!!.enableDispatch(null)
                }
                // The spoken NFC prompt plays 3000 ms after launch, on either SDK branch.
                Handler().postDelayed(Runnable {
                    speechSynthesizer!!.speech(SpeechSynthesizer.VoiceStep.NFC)
                }, 3000)
            }
        } else {
            showNfcNotAvailableAlertDialog()
        }
    }

    fun stopNFC() {
        mNfcUtils!!.disableDispatch()
    }

    private fun showNfcNotAvailableAlertDialog() {
        // The dialog cannot be cancelled, so its button is the only way out. The button logs the
        // click, closes the instructions screen, and advances the workflow with success false and
        // no response before finishing.
        ObCore.obBAM!!.addEvent(ObEvents.NFC_NOT_FOUND)
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(nfcStepDataObject!!.stylesStringsObNFCStep!!.nfcNotAvailableInstructionsDescription)
            .setMessage(nfcStepDataObject!!.stylesStringsObNFCStep!!.nfcNotAvailableInstructionsDescription1)
            .setPositiveButton(nfcStepDataObject!!.stylesStringsObNFCStep!!.nfcNotAvailableInstructionsDescription2) { di, i ->
                ObCore.obBAM!!.addEvent(ObEvents.BUTTON_CLICK, ObBamButton.NFC_NOT_AVAILABLE_BUTTON.type(), false)
                ObCore.obBAM!!.finish(ObScreen.NFC_INSTRUCTIONS)
                obRouter.next(
                    null,
                    false,
                    ObStep.ObStepType.NFC,
                    null
                )
                finish()
            }.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    private fun showNfcNotEnableDialog() {
        // The button opens the wireless settings without finishing this activity; the user comes
        // back through onStart and onResume.
        val alertDialog = AlertDialog.Builder(this@NFCIcaoActivity)
            .setTitle(nfcStepDataObject!!.stylesStringsObNFCStep!!.settingsNfcInstructionsTitle)
            .setMessage(nfcStepDataObject!!.stylesStringsObNFCStep!!.settingsNfcInstructionsDescription)
            .setPositiveButton(nfcStepDataObject!!.stylesStringsObNFCStep!!.settingsNfcInstructionsButton) { di, i ->
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstance = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the two discovery actions are handled, and only when no read is already running; an
        // intent without a tag is ignored.
        if ((intent.action == NfcAdapter.ACTION_TAG_DISCOVERED ||
                    intent.action == NfcAdapter.ACTION_TECH_DISCOVERED) && !readInProgress
        ) {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (tag != null) {
                readInProgress = true
                showReaderFragment(tag)
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Cancelling here keeps onExpired from firing after the activity is gone.
        stopTimer()
        super.onDestroy()
    }

    /**
     * Initializes the layout and shows the instructions view
     */
    private fun initLayout() {
        isLayoutInit = true
        // A TD1 MRZ type selects the ID instructions; any other value selects the passport
        // instructions.
        val instructionMode = if (OBConfig.mrzType === MRZTypes.TD1) {
            NFCInstructionsMode.ID
        } else {
            NFCInstructionsMode.PASSPORT
        }
        // Each call builds a new instructions fragment, which receives this activity.
        nfcInstructionsFragment = NfcInstructionsFragment.newInstance(instructionMode, this)
        findViewById<View>(R.id.primary_toolbar_layout).visibility = View.VISIBLE
        // Reset so that showInstructions passes its readInProgress check.
        readInProgress = false
        showInstructions()
    }

    private fun showInstructions() {
        // Every load also starts the NFC_INSTRUCTIONS screen in BAM; the finish calls elsewhere
        // close it.
        if (!saveInstance && !readInProgress) {
            ObCore.obBAM!!.start(ObScreen.NFC_INSTRUCTIONS)
            loadFragment(nfcInstructionsFragment, R.id.fl_frag_container)
        }
    }

    /**
     *
     * Method to show the nfc screen to read the document.
     *
     * @param tag the discovered NFC tag
     */
    private fun showReaderFragment(tag: Tag) {
        // Callers set readInProgress to true before calling. The timer stops so the timeout cannot
        // fire during a read.
        if (!saveInstance && readInProgress) {
            ObCore.obBAM!!.finish(ObScreen.NFC_INSTRUCTIONS)
            ObCore.obBAM!!.start(ObScreen.NFC)

            // Stop timer
            stopTimer()
            nfcReaderFragment = NfcReaderFragment(nfcbacKey, tag, this)
            loadFragment(nfcReaderFragment, R.id.fl_frag_container)
        }
    }

    /**
     *
     * Receives the data read from the document and uploads it.
     *
     * @param request
     */
    override fun onNFCSuccess(request: NFCDataRequest?) {
        // Dispatch and the timer stop before anything else, so neither a new tag nor a timeout can
        // interrupt the upload.
        stopNFC()

        // Stop timer
        stopTimer()

        ObCore.obBAM!!.finish(if (readInProgress) ObScreen.NFC else ObScreen.NFC_INSTRUCTIONS)

        try {
            // A null request or a toJSON failure lands in the catch block and ends the step with
            // SEND_EVIDENCES_FATAL_ERROR.
            val jsonNFC = request!!.toJSON()

            ObCore.nfcResult = jsonNFC

            // The workflow listener hears of success before the upload, so a later upload error
            // still follows a success notification.
            if (ObCore.workflowListener != null) {
                ObCore.workflowListener!!.onStepFinish(
                    true,
                    ObStep.ObStepType.NFC,
                    ObCore.nfcResult
                )
            }

            // Upload files to backend
            uploadResults(jsonNFC)
        } catch (e: Exception) {
            e.printStackTrace()
            obRouter.error(ObStepResultError(ObErrorCode.SEND_EVIDENCES_FATAL_ERROR.value()))
            finish()
        }
    }

    /**
     * Failure relabels the instructions button and calls startNFC(true), which reopens the dialog,
     * restarts the timer and re-enables dispatch without decrementing countImage.
     */
    override fun onNFCFailed(errorCode: NFCErrorCode?) {
        nfcInstructionsFragment?.btnContinue?.text =
            "Empezar"
        startNFC(true)
        // Cleared after startNFC returns, so the next discovered tag is accepted again.
        readInProgress = false
        // After 1500 ms the NFC screen closes and the instructions return, unless a new read has
        // started by then, since showInstructions checks readInProgress.
        Handler().postDelayed(Runnable {
            ObCore.obBAM!!.finish(ObScreen.NFC)
            showInstructions()
        }, 1500)
    }

    private fun uploadResults(jsonNFC: JSONObject) {
        // The result JSON is encoded as UTF-8 and then Base64 without line breaks.
        val base64evidence =
            Base64.encodeToString(jsonNFC.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        // Each configured environment maps to its backend counterpart, and CUSTOM maps to DES.
        val environment = when (OBConfig.environment) {
            OBConfig.Environment.DES -> DoBBackend.Environment.DES
            OBConfig.Environment.PRE -> DoBBackend.Environment.PRE
            OBConfig.Environment.DEMO -> DoBBackend.Environment.DEMO
            OBConfig.Environment.PRO -> DoBBackend.Environment.PRO
            OBConfig.Environment.API -> DoBBackend.Environment.API
            OBConfig.Environment.CUSTOM -> DoBBackend.Environment.DES
        }

        // The outcome comes back through this activity's UploadFileListener callbacks,
        // onUploadFileFinish or onUploadFileError.
        DoBBackendImp.init(environment, null, OBConfig.bearer).uploadFile(
            this,
            DoBBackend.TypeFile.TYPE_FILE_DATA_NFC,
            base64evidence,
            ObCore.userId,
            ObCore.tokenAuth
        )
    }

    /**
     * Called after a successful upload. Setting readInProgress makes any late tag get ignored
     * before the step routes forward and finishes.
     */
    fun goForward() {
        ObCore.obBAM!!.finish(ObScreen.NFC)
        readInProgress = true
        stopNFC()
        executeCurrent()
    }

    /**
     * Routes forward directly with whatever jsonResponseNfc currently holds.
     */
    override fun retryStep() {
        executeCurrent()
    }

    /**
     *
     * Method that verifies if it should make a jump or end the flow, also invokes the next fragment to execute
     */
    override fun executeCurrent() {
        obRouter.next(null, true, ObStep.ObStepType.NFC, jsonResponseNfc)
        finish()
    }

    /**
     *
     * Start timer to expire the action
     */
    private fun startTimer() {
        // Clear existing timer
        if (detectionTimer != null) detectionTimer!!.cancel()

        // The first run is immediate, then one every DETECTION_TIMER_INTERVAL (1000 ms); the tick
        // budget is the configured step timeout.
        detectionTimer = Timer()
        obTimerTask = ObTimerTask(DETECTION_TIMEOUT_TICKS, this)
        detectionTimer!!.schedule(obTimerTask, 0, DETECTION_TIMER_INTERVAL.toLong())
    }

    private fun stopTimer() {
        // The reference is kept after cancelling; Timer.cancel has no further effect when called
        // again.
        if (detectionTimer != null) detectionTimer!!.cancel()
    }

    /**
     *
     * If the time for this action expires, the timer ends.
     */
    override fun onExpired() {
        // Logs the timeout, routes NFC_SCAN_TIMEOUT, and finishes, which also reports END.
        ObCore.obBAM!!.addEvent(ObEvents.TIMEOUT)
        obRouter.error(ObStepResultError(ObErrorCode.NFC_SCAN_TIMEOUT.value()))
        finish()
    }

    override fun onUploadFileError(errorCode: ErrorCode) {
        ObCore.obBAM!!.finish(if (readInProgress) ObScreen.NFC else ObScreen.NFC_INSTRUCTIONS)
        obStatusChanged?.onStatusChanged(
            ObStatusInfo(
                this.obStepType,
                ObStatusInfo.State.ERROR_UPLOAD_FILE
            )
        )
        dismissProgress()
        // Backend code -22 maps to YOUNGER_USER; every other code maps to
        // SEND_EVIDENCES_FATAL_ERROR.
        if (errorCode.code == -22) {
            obRouter.error(ObStepResultError(ObErrorCode.YOUNGER_USER.value()))
        } else {
            obRouter.error(ObStepResultError(ObErrorCode.SEND_EVIDENCES_FATAL_ERROR.value()))
        }
        finish()
    }

    override fun onUploadFileFinish(jsonResponse: String) {
        // Stored before goForward, because executeCurrent reads it when routing.
        this.jsonResponseNfc = jsonResponse
        obStatusChanged?.onStatusChanged(
            ObStatusInfo(
                this.obStepType,
                ObStatusInfo.State.UPLOADED
            )
        )
        dismissProgress()
        goForward()
    }

    override fun finish() {
        // Every route out of the step goes through here, so each success, error or timeout reports
        // END before the activity closes.
        obStatusChanged?.onStatusChanged(ObStatusInfo(this.obStepType, ObStatusInfo.State.END))
        super.finish()
    }

    /**
     * Upload progress, progress resets and timer ticks are not used by this step.
     */
    override fun updateProgressUploadFile(percentage: Int) {}

    override fun onResetProgressUploadFile() {}

    override fun onTick(ticks: Long) {}

    companion object {
        // Log tag
        private val TAG = NFCIcaoActivity::class.java.simpleName

        /**
         * Intent extra key that onCreate reads the step data from.
         */
        const val NFC_STEP_DATOBJECT = "nfc_step_dataobject"

        private const val DETECTION_TIMER_INTERVAL = 1000 // 1 sec interval

        /**
         * Read once when the companion initializes, so later changes to OBConfig.stepMaxTimeout do
         * not affect this class.
         */
        private val DETECTION_TIMEOUT_TICKS = OBConfig.stepMaxTimeout

        init {
            // Registers the spongycastle provider when the companion initializes;
            // Security.addProvider returns -1 without adding it if a provider of that name is
            // already installed.
            Security.addProvider(BouncyCastleProvider())
        }
    }
}
