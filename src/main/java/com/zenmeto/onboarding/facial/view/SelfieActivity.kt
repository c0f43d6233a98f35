/*
 * Runs a face-capture screen: camera preview frames go to face analysis, and the resulting face
 * states drive on-screen guidance and, in automatic mode, a 3-2-1 countdown that stops the camera
 * and analyzes the collected frames. An accelerometer listener smooths tilt readings into UP, DOWN
 * or RECT states, and any state other than RECT pauses automatic capture. A repeating ObTimerTask
 * keeps the waiting UI in place, and when it expires it can switch the screen to manual mode,
 * where the bottom-bar camera button adds the next preview frame to listBitmap. The HMS face
 * analyzer scores the collected bitmaps, and comparePhoto keeps the frame with the most open eyes.
 * That frame is mirrored and handed to onSuccessFaceDetection, which passes it to the presenter
 * either locally or as an upload. Shared flags such as onPauseBackGround, alreadyFinish,
 * requestPermissions and onExpiredTimeout decide whether losing window focus ends the flow.
 */
package com.zenmeto.onboarding.facial.view

import android.app.Activity
import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.Task
import com.huawei.hms.mlsdk.MLAnalyzerFactory
import com.huawei.hms.mlsdk.common.MLFrame
import com.huawei.hms.mlsdk.face.MLFace
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting
import com.zenmeto.R
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.ObPreview
import com.zenmeto.onboarding.bam2.entity.enums.ObBamButton
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.commons.entity.BottomBarItem
import com.zenmeto.onboarding.commons.entity.BottomBarMode
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.ObStatusChanged
import com.zenmeto.onboarding.commons.entity.ObStatusInfo
import com.zenmeto.onboarding.commons.entity.ViewUtils
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObFaceDetectorStep
import com.zenmeto.onboarding.commons.entity.workflow.OBEventsDelegate
import com.zenmeto.onboarding.commons.presenter.ObTimerTask
import com.zenmeto.sdk.customviews.ObSnackbar
import com.zenmeto.onboarding.commons.view.fragments.BottomBarFragment
import com.zenmeto.onboarding.commons.view.fragments.HelpFragment
import com.zenmeto.onboarding.facial.entity.DeviceState
import com.zenmeto.onboarding.facial.entity.FaceState
import com.zenmeto.onboarding.facial.presenter.SelfiePresenter
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer
import com.zenmeto.textos.OBStrings
import com.suaro.pidroid.Pidroid
import com.suaro.pidroid.core.PidroidConfig
import com.suaro.realtimesample.camera.Camera
import com.suaro.realtimesample.camera.view.CameraFragment
import com.suaro.realtimesample.capturer.Capturer
import com.suaro.realtimesample.capturer.view.CanvasView
import com.suaro.realtimesample.capturer.view.CapturerFragment
import com.suaro.realtimesample.core.CameraPreviewListener
import java.util.Timer
import kotlin.jvm.internal.Ref

/**
 * Also receives help-panel visibility (pauses and resumes the timer), bottom-bar camera taps,
 * camera and capturer callbacks, and memory callbacks, which it ignores.
 */
class SelfieActivity : ObBaseActivity(), View.OnClickListener, ObTimerTask.TimerTaskListener,
    HelpFragment.OnVisibleListener, BottomBarFragment.OnCameraButtonClickListener, Camera.View,
    Capturer.View, ComponentCallbacks2, ManualSelfieScreen {

    /**
     * Read from ObCore when the activity is constructed; it gets START in onCreate and END in
     * finish.
     */
    private val obStatusChanged: ObStatusChanged = ObCore.obStatusChanged
    private var obStepType: ObStep.ObStepType? = null

    /**
     * Once true, onWindowFocusChanged skips its interruption handling, so a screen that is already
     * ending through an error path does not also log FLOW_INTERRUPTION.
     */
    private var onPauseBackGround = false
    var selfiePresenter: SelfiePresenter? = null

    private var iconHelpBarContent: FrameLayout? = null
    var bottomBarFragment: BottomBarFragment? = null
    private var helpFragment: HelpFragment? = null
    var picPath: String? = null
    /**
     * Java Timer that runs obTimerTask on its own background thread; it is cancelled on focus
     * loss, in onStop and in onDestroy.
     */
    private var detectionTimer: Timer? = null

    /**
     * Created in startDetectionTimers; paused while help is shown and after a successful
     * detection, and resumed when help is dismissed.
     */
    private var obTimerTask: ObTimerTask? = null
    /**
     * Set by onExpired when no valid capture exists yet; it blocks the focus-loss finish and keeps
     * a later DETECTED state from starting the countdown.
     */
    private var onExpiredTimeout = false
    /**
     * Set when the countdown starts; from then on onDetection's automatic branch and tilt-state
     * changes are ignored.
     */
    private var onPauseImage = false
    /**
     * Set on success; after that showGuide no longer reveals the mask and onDetection leaves the
     * automatic branch.
     */
    private var imageCaptured = false
    /**
     * Selects the success path: true sends the image through sendEvidence, false hands it to
     * presenter.next and finishes.
     */
    private var interactWithSaas = true
    /**
     * Loop condition for the countdown thread; any non-DETECTED face state or any applied tilt
     * change clears it and ends the countdown early.
     */
    var startCountDown = true
    /**
     * Manual-mode readiness: the camera button is accepted only while this is true, and
     * isManualIsPhoto updates it on every face state.
     */
    private var isDetecterPhoto = false
    /**
     * Once set by an accepted camera tap, onPreviewFrame adds incoming frames to listBitmap and
     * runs the analysis on them.
     */
    var isClickBtnCameraPhoto = false
    /**
     * True while camera permission is being checked or requested, so the focus loss caused by the
     * system permission dialog does not end the screen.
     */
    private var requestPermissions = false

    var facialDataObject: ObFaceDetectorStep.FacialDataObject? = null
    /**
     * From the intent: false starts automatic detection with timers, true opens directly in manual
     * mode.
     */
    private var isPreviewSelfie = false

    private var maskCamera: CircleOverlayView? = null

    override lateinit var capturerFragment: CapturerFragment
    private lateinit var cameraFragment: CameraFragment
    /**
     * Created on first addCameraPreviewListener; while null, onPreviewFrame iterates an empty
     * list.
     */
    private var cameraPreviewListenerList: ArrayList<CameraPreviewListener>? = null

    private var toastOverlay: View? = null
    private var toastOverlayText: TextView? = null
    private var tvCountdown: TextView? = null

    /**
     * Set once a result is being produced (success or comparePhoto), so focus loss afterwards does
     * not finish the screen.
     */
    private var alreadyFinish = false
    private var stateSnackbar: ObSnackbar? = null
    var faceState: FaceState? = null

    var mPreviewContainer: FrameLayout? = null

    /**
     * Built at the end of onCreate and stopped in onDestroy; analyzerBitmap submits every
     * collected bitmap to it.
     */
    var analyzer: MLFaceAnalyzer? = null
    /**
     * Holds only the task for the most recent bitmap submitted in analyzerBitmap.
     */
    private var task: Task<List<MLFace>>? = null
    /**
     * Frames gathered for analysis; analyzerBitmap reads it, and an empty list ends the flow with
     * NOT_FACE_DETECTOR.
     */
    val listBitmap = ArrayList<Bitmap>()
    /**
     * Face-to-bitmap pairs that comparePhoto chooses from; an empty map ends the flow with
     * NOT_FACE_DETECTOR.
     */
    val faces = HashMap<MLFace, Bitmap>()
    var onStopImage = false

    //Listener
    private var accelerometerPresent = false
    private var accelerometerSensor: Sensor? = null
    private var sensorManager: SensorManager? = null

    // DeviceState
    private var lastAction = -1
    /**
     * Set when the countdown starts; from then on the accelerometer listener stops pushing tilt
     * changes.
     */
    var onceCountdown = false
    private var greenSuccessColor = 0
    /**
     * deviceState is the latest raw tilt reading being counted for stability, while globalState is
     * the tilt last applied to the UI; both start as RECT.
     */
    private var deviceState: DeviceState? = null
    private var globalState: DeviceState? = null

    /**
     * Setup order matters: the extras must be read before the presenter and flags are built,
     * setupView needs facialDataObject, and the analyzer is created last.
     */
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_scan_facial)

        // The intent must carry FACIAL_DATA_OBJECT; the non-null cast here and the !! below throw
        // if it is missing.
        facialDataObject =
            intent.extras?.get(FACIAL_DATA_OBJECT) as ObFaceDetectorStep.FacialDataObject
        isPreviewSelfie = intent.getBooleanExtra(IS_PREVIEW_SELFIE, false)

        mPreviewContainer = findViewById(R.id.camera_fragment)

        obStepType = facialDataObject?.let { ObStep.ObStepType.getFromValue(it.stepTypeValue) }
        selfiePresenter = SelfiePresenter(
            facialDataObject!!,
            this,
            mPreviewContainer!!.context
        )

        ObCore.obBAM?.start(ObScreen.FACE_CAPTURE)

        // For example, an interactWithSaas byte of 0 gives false and the local next() path; any
        // other value gives true and the upload path.
        interactWithSaas = facialDataObject == null || facialDataObject?.interactWithSaas != 0.toByte()
        // Cache-directory file path; it is not read anywhere in this activity.
        picPath = cacheDir.toString() + "/selfie.jpg"

        setupView()

        this.faceState = FaceState.NO_DETECTION
        this.deviceState = DeviceState.RECT
        this.globalState = DeviceState.RECT

        this.sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager

        // Uses the first accelerometer reported; if none is found, accelerometerPresent stays
        // false and both registration in onResume and unregistration in onStop are skipped.
        var deviceSensors: List<Sensor>? = null
        if (sensorManager != null) {
            deviceSensors = sensorManager?.getSensorList(Sensor.TYPE_ACCELEROMETER)
        }
        if (deviceSensors != null) {
            if (deviceSensors.size > 0) {
                accelerometerPresent = true
                accelerometerSensor = deviceSensors[0]
            } else {
                accelerometerPresent = false
            }
        } else {
            accelerometerPresent = false
        }


        // Paired with the END status sent from finish.
        obStatusChanged.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.START))

        val setting: MLFaceAnalyzerSetting = MLFaceAnalyzerSetting.Factory()
            // Set whether to detect facial features.
            .setFeatureType(1)
            .setPerformanceType(2)
            .setKeyPointType(1)
            .setShapeType(2)
            // Set whether to enable angle detection.
            .setPoseDisabled(false)
            // 进行创建
            .create()

        analyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer(setting)
    }



    private fun setupView() {
        val viewUtils = ViewUtils(this)
        viewUtils.showView(findViewById(R.id.icon_info_bar_container))
        viewUtils.showView(findViewById(R.id.icon_help_bar_container))

        greenSuccessColor = resources.getColor(R.color.green_success)

        // getResourceId(0, 0) returns 0 when the theme lacks the attribute.
        var typedArray = theme.obtainStyledAttributes(
            R.style.AppTheme_Onboarding,
            intArrayOf(ObStyles.logo.iconSelfieImageAttr)
        )
        (findViewById<View>(R.id.icon_info_bar) as ImageView).setImageResource(
            typedArray.getResourceId(0, 0)
        )
        val title = findViewById<View>(R.id.bar_title) as TextView
        title.text = facialDataObject?.stylesStringsData?.title
        iconHelpBarContent = findViewById(R.id.icon_help_bar_container)
        iconHelpBarContent?.setOnClickListener(this)

        toastOverlay = findViewById(R.id.toast_overlay)
        toastOverlayText = findViewById(R.id.tv_toast_overlay)
        toastOverlayText?.setBackgroundColor(
            resources.getColor(
                ObStyles.bigToast.message.messageBackgroundColor
            )
        )
        toastOverlayText?.setTextColor(
            resources.getColor(
                ObStyles.bigToast.message.messageTextColor
            )
        )
        // Starting text of the center overlay; showCenterToast replaces it before the overlay is
        // shown.
        toastOverlayText?.text = OBStrings.view.selfieVideo.infoLabel.turnDocumentSide.text

        tvCountdown = findViewById(R.id.tvCountdown)

        // Requires stylesStringsData.bottomBarItemText; the !! throws when it is null.
        val item = BottomBarItem(
            R.drawable.ic_user,
            facialDataObject?.stylesStringsData?.bottomBarItemText!!
        )

        // The bottom bar starts in SELFIE mode; infoManualSelfie later replaces it with a
        // PHOTO_SELFIE bar.
        loadHelpFragment(ObStep.ObStepType.SELFIE)
        loadBottomBarFragment(BottomBarMode.SELFIE, item)
    }

    /**
     * Runs on every resume: it resets the mask, restarts the camera path through
     * preparePermissions, registers the sensor listener removed in onStop, and plays the voice
     * prompt for the current mode.
     */
    public override fun onResume() {
        super.onResume()
        maskCamera = findViewById(R.id.maskCamera)
        maskCamera?.setColorStoke(R.attr.colorMask, true)

        // Each resume reloads the camera fragment and, in automatic mode, restarts the detection
        // timers.
        preparePermissions()

        if (accelerometerPresent) {
            sensorManager?.registerListener(
                accelerometerListener,
                accelerometerSensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        // ObPreview.previewSelfie tells whether automatic capture is still active;
        // dialogInfoManualSelfie clears it.
        if (ObPreview.previewSelfie) {
            selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.SELFIE)
        } else {
            selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.SELFIE_MANUAL)
        }
    }

    /**
     * Losing focus counts as leaving the flow unless a permission request, timeout, result or
     * earlier interruption explains it.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) {
            // Example: while the permission dialog has focus, requestPermissions is true, so
            // nothing happens here.
            if (!onPauseBackGround && !onExpiredTimeout && !alreadyFinish && !requestPermissions) {
                this.onPauseBackGround = true
                if (detectionTimer != null) {
                    detectionTimer?.cancel()
                }

                selfiePresenter?.releaseCamera()
                selfiePresenter?.finished()

                // If the presenter already holds a valid image, the camera is released but the
                // screen stays open so the result can be delivered.
                if (!processCompleted()) {
                    ObCore.obBAM?.addEvent(ObEvents.FLOW_INTERRUPTION)
                    finish()
                }
            }
        }
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Undoes the timer and the sensor registration from onResume; the analyzer and the presenter
     * are released later in onDestroy.
     */
    override fun onStop() {
        super.onStop()
        if (detectionTimer != null) {
            detectionTimer?.cancel()
        }

        if (accelerometerPresent) {
            sensorManager?.unregisterListener(accelerometerListener)
        }
    }

    /**
     * Smooths tilt readings: a new state must persist for several readings in a row before it is
     * applied to the UI.
     */
    private val accelerometerListener: SensorEventListener = object : SensorEventListener {

        override fun onSensorChanged(event: SensorEvent) {
            // z is the gravity component on the screen axis in m/s²; for example, a phone lying
            // flat face up reads about 9.8 (UP), and one held upright reads near 0 (RECT).
            val z = event.values[2]
            var newState: DeviceState
            newState = if (z >= 4) {
                DeviceState.UP
            } else if (z <= -4) {
                DeviceState.DOWN
            } else {
                DeviceState.RECT
            }
            // A reading that changes state resets the count to 0, and each matching reading adds
            // 1; with maxTicksToChangeState 3, the fifth identical reading in a row (count 4)
            // passes the check.
            if (deviceState == newState) {
                changeStateTicks++
            } else {
                deviceState = newState
                changeStateTicks = 0
            }
            // After an update the count resets, so while globalState still differs (for example
            // during the countdown), updateDeviceStateKotlin is retried every few readings.
            if (changeStateTicks > maxTicksToChangeState) {
                // No tilt changes are pushed once the countdown has started.
                if (globalState != deviceState && !onceCountdown) {
                    changeStateTicks = 0
                    updateDeviceStateKotlin(deviceState)
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    fun finishView() {
        finish()
    }

    /**
     * Cancels the timer again in case onStop did not run, then releases the presenter and the
     * analyzer.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (detectionTimer != null) {
            detectionTimer?.cancel()
        }
        selfiePresenter?.onDestroy()
        analyzer?.stop()
    }

    /**
     * The flag is set before the camera check so the dialog that requestCamera may open does not
     * trigger the focus-loss finish.
     */
    private fun preparePermissions() {
        requestPermissions = true
        prepareCamera()
    }

    /**
     * With permission granted, Pidroid is configured before the camera fragment loads; without it,
     * the result comes back through onRequestCamera.
     */
    private fun prepareCamera() {
        if (super.hasCameraPermission()) {
            requestPermissions = false
            setupNative()
            loadCameraFragment()
            startCameraSource()
        } else {
            super.requestCamera()
        }
    }

    /**
     * Clears the pending flag either way; a rejection reports CAMERA_PERMISSION_REJECTED and ends
     * the screen.
     */
    override fun onRequestCamera(requestOk: Int) {

        requestPermissions = false
        if (requestOk == Activity.RESULT_OK) {
            startCameraSource()
        } else {
            // Set before finish so the resulting focus loss is not logged as an interruption.
            this.onPauseBackGround = true
            selfiePresenter?.error(
                ObErrorCode.CAMERA_PERMISSION_REJECTED.value(),
                null
            )
            finish()
        }
    }

    /**
     * Three cases: automatic mode starts the timers; manual mode with automatic preview still on
     * shows the info dialog and switches to manual; otherwise it switches to manual directly.
     */
    private fun startCameraSource() {
        selfiePresenter?.startCamera()

        if (!isPreviewSelfie) {
            ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.SELFIE_OPEN_AUTO)
            startDetectionTimers()

        } else if (ObPreview.previewSelfie) {
            dialogInfoManualSelfie()
        } else {
            infoManualSelfie()
        }
    }

    /**
     * Cancelling first keeps repeated calls (one for each onResume) from stacking timers; the task
     * starts at once and then runs every 1000 ms, calling onTick and onExpired.
     */
    private fun startDetectionTimers() {
        detectionTimer?.cancel()
        detectionTimer = Timer()
        obTimerTask = ObTimerTask(30L, this)
        detectionTimer?.schedule(obTimerTask, 0, 1000)
    }

    /**
     * Only the help icon container is handled; opening help also pauses the timer through onShow.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.icon_help_bar_container) {
            ObCore.obBAM?.addEvent(
                ObEvents.BUTTON_CLICK,
                ObBamButton.OPEN_HELP_BUTTON.type()
            )
            helpFragment?.show()
        }
    }

    /**
     * A tap is accepted only while a face is ready in manual mode; it consumes the readiness, so a
     * second tap before isManualIsPhoto sets it again ends the flow with NOT_FACE_DETECTOR.
     */
    override fun onCameraButtonClick() {
        if (selfiePresenter != null && isDetecterPhoto) {
            isDetecterPhoto = false
            isClickBtnCameraPhoto = true

        } else {
            onPauseBackGround = true
            selfiePresenter?.error(
                ObErrorCode.NOT_FACE_DETECTOR.value(),
                null
            )
            finish()
        }
    }

    /**
     * Runs on the timer thread; the lastAction guard keeps the waiting UI from being reapplied on
     * every tick.
     */
    override fun onTick(seconds: Long) {
        if (lastAction == 1) {
            return
        } else {
            evaluateAction(1)
        }
    }

    /**
     * Has an effect only when no valid image exists; if automatic capture is still on, it switches
     * to manual and clears the snackbar, guide and toast on the UI thread.
     */
    override fun onExpired() {
        if (!processCompleted()) {
            if (ObPreview.previewSelfie) {
                dialogInfoManualSelfie()
                runOnUiThread {
                    dismissSnackbar()
                    maskCamera?.apply {
                        visibility = View.VISIBLE
                    }
                    dismissCenterToast()
                }
            }

            // Also blocks the automatic countdown and the focus-loss finish from now on.
            onExpiredTimeout = true
        }
    }

    /**
     * Clearing the global flag first makes onDetection route later face states to isManualIsPhoto.
     */
    private fun dialogInfoManualSelfie() {
        ObPreview.previewSelfie = false
        runOnUiThread(DialogInfoManualSelfieRunnable(this))
        infoManualSelfie()
    }

    /**
     * Puts the screen in manual mode: the camera button is enabled and isDetected is set, so
     * onDetection's automatic branch never runs again.
     */
    private fun infoManualSelfie() {
        isDetecterPhoto = true
        ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.SELFIE_OPEN_MANUAL)
        val item = BottomBarItem(
            R.drawable.ic_user,
            facialDataObject
                ?.stylesStringsData
                ?.bottomBarItemText!!
        )

        loadBottomBarFragment(BottomBarMode.PHOTO_SELFIE, item)
        selfiePresenter?.isSelfieManual()

        isDetected = true
        selfiePresenter?.setReadyToCapture(true)
    }

    /**
     * Posts to the UI thread because onTick calls it from the timer thread; action 2 turns the
     * mask stroke green and resumes face transmission on the canvas.
     */
    private fun evaluateAction(action: Int) {
        runOnUiThread {
            lastAction = action

            when (action) {
                1 -> {
                    bottomBarFragment?.setMode(BottomBarMode.SELFIE)
                    maskCamera?.setColorStoke(R.attr.colorMask, true)
                    maskCamera?.visibility = View.VISIBLE
                }
                2 -> {
                    bottomBarFragment?.setMode(BottomBarMode.CHECK)
                    bottomBarFragment
                        ?.setDescription(
                            facialDataObject?.stylesStringsData?.faceOkText
                        )
                    maskCamera?.setColorStoke(greenSuccessColor, false)
                    capturerFragment.canvasView?.setStopFaceTransmit(false)
                }
            }
        }
    }

    /**
     * Synchronized with the detection callbacks; a null presenter counts as not completed.
     */
    @Synchronized
    private fun processCompleted(): Boolean {
        return selfiePresenter?.isCaptureValidImage == true
    }

    /**
     * Ends capture: the sensor listener and timer stop, the face-ok UI shows, and the image is
     * delivered after a 3000 ms delay.
     */
    @Synchronized
    fun onSuccessFaceDetection(image: Bitmap?) {
        alreadyFinish = true
        imageCaptured = true

        if (accelerometerPresent) {
            sensorManager?.unregisterListener(accelerometerListener)
        }

        if (obTimerTask != null) {
            obTimerTask?.pause()
        }
        evaluateAction(2)

        // Local path: the image goes to presenter.next and the screen finishes, even when the
        // image is null.
        if (!interactWithSaas) {
            // Handler() binds to the calling thread's Looper, so this method must run on a thread
            // that has one.
            Handler().postDelayed({
                if (image != null) {
                    selfiePresenter?.next(ObFaceDetectorStep.ObFaceDetectorResult(image))
                }
                finish()
            }, 3000)
        } else {
            // Upload path: the bottom bar shows progress and sendEvidence takes over; a null image
            // ends the flow with FACE_SCAN_TIMEOUT.
            val handler = Handler()
            handler.postDelayed({
                if (image != null) {
                    bottomBarFragment
                        ?.setMode(BottomBarMode.PERCENT)
                    selfiePresenter
                        ?.sendEvidence(image)
                } else {
                    selfiePresenter
                        ?.error(ObErrorCode.FACE_SCAN_TIMEOUT.value(), null)
                    finish()
                }
            }, 3000)
        }
    }

    /**
     * Looks up and styles the snackbar view on each call; showSnackbar and dismissSnackbar do
     * nothing until this has run once.
     */
    fun buildSnackbar(color: Int, icon: Int, textSize: Float) {
        stateSnackbar = findViewById(R.id.ob_snackbar)
        stateSnackbar
            ?.setLayoutColor(color)
        stateSnackbar
            ?.setTextHeight(TypedValue.COMPLEX_UNIT_SP, textSize)
        stateSnackbar
            ?.setIcon(icon)
        stateSnackbar
            ?.setIndefinite()
    }

    fun showSnackbar(message: String?) {
        if (stateSnackbar != null) {
            stateSnackbar?.setMessage(message)
            stateSnackbar?.show()
        }
    }

    fun dismissSnackbar() {
        if (stateSnackbar != null) {
            stateSnackbar?.hide()
        }
    }

    /**
     * The guide mask is shown again only while no image has been captured.
     */
    fun showGuide() {
        if (maskCamera != null && !imageCaptured && maskCamera != null) {
            maskCamera?.visibility = View.VISIBLE
        }
    }

    fun dismissGuide() {
        if (maskCamera != null) {
            maskCamera?.visibility = View.INVISIBLE
        }
    }

    private fun hideCountDownTimerFace() {
        tvCountdown?.text = ""
    }

    /**
     * Called from the countdown thread, so the work is posted to the UI thread; a nonzero value
     * restarts the scale animation and 0 clears the text.
     */
    fun countDownTimerFace(countDown: Int) {
        runOnUiThread {
            if (countDown != 0) {
                val animate = AnimationUtils.loadAnimation(baseContext, R.anim.scale)
                animate.reset()
                tvCountdown?.clearAnimation()
                tvCountdown?.text = countDown.toString()
                tvCountdown?.startAnimation(animate)
            } else {
                tvCountdown?.text = ""
            }
        }
    }

    var stop = true
    val handler = Handler()

    /**
     * Synchronized because frame analysis runs on separate threads, one per frame.
     */
    @Synchronized
    fun onDetection(s: FaceState) {

        // The automatic branch runs only when all of these hold: no image captured yet, the device
        // upright, the state changed, no countdown running, no earlier detection, and manual mode
        // not started. Other cases go to the manual check only once manual mode is on.
        if (!imageCaptured
            && globalState == DeviceState.RECT
            && s != faceState
            && !onPauseImage
            && !isDetected
            && !isDetecterPhoto
            && ObPreview.previewSelfie
        ) {
            // faceState is checked again inside each branch because it may have changed between
            // posting this block and running it on the UI thread.
            runOnUiThread {
                when (s) {
                    FaceState.DETECTED -> {
                        if (faceState != FaceState.DETECTED) {

                            isDetected = true
                            selfiePresenter?.setReadyToCapture(true)

                            // After a timeout, isDetected is still set, which ends the automatic
                            // branch without starting a countdown.
                            if (!onExpiredTimeout) {
                                faceState = FaceState.DETECTED
                                dismissSnackbar()
                                dismissGuide()
                                dismissCenterToast()
                                startCountDown()
                            }
                        }
                    }
                    FaceState.CLOSER -> {
                        if (faceState != FaceState.CLOSER) {
                            // CLOSER, FURTHER, ROTATED, MULTI_FACE and NO_DETECTION all clear
                            // startCountDown, which stops a running countdown loop.
                            startCountDown = false
                            selfiePresenter?.setReadyToCapture(false)
                            faceState = FaceState.CLOSER
                            showGuide()
                            buildSnackbar(
                                ContextCompat.getColor(this, R.color.buildSnackbar),
                                R.drawable.ic_info,
                                20f
                            )
                            showSnackbar(facialDataObject?.stylesStringsData?.comeCloserText)
                            dismissCenterToast()
                        }
                    }
                    FaceState.FURTHER -> {

                        if (faceState != FaceState.FURTHER) {
                            startCountDown = false
                            selfiePresenter?.setReadyToCapture(false)
                            faceState = FaceState.FURTHER
                            showGuide()
                            buildSnackbar(
                                ContextCompat.getColor(this, R.color.buildSnackbar),
                                R.drawable.ic_info,
                                20f
                            )
                            showSnackbar(facialDataObject?.stylesStringsData?.getAwayText)
                            dismissCenterToast()
                        }
                    }
                    // A rotated face hides the guide and snackbar and uses the center toast and
                    // voice instead.
                    FaceState.ROTATED -> {
                        if (faceState != FaceState.ROTATED) {
                            startCountDown = false
                            selfiePresenter
                                ?.setReadyToCapture(false)
                            faceState = FaceState.ROTATED
                            dismissGuide()
                            dismissSnackbar()
                            showCenterToast(facialDataObject?.stylesStringsData?.lookFowardText)
                            selfiePresenter
                                ?.speechVoice(SpeechSynthesizer.VoiceStep.ROTATE_FACE)
                        }
                    }
                    // Only MULTI_FACE uses the red failure color and the system alert icon.
                    FaceState.MULTI_FACE -> {

                        if (faceState != FaceState.MULTI_FACE) {
                            startCountDown = false
                            selfiePresenter?.setReadyToCapture(false)
                            faceState = FaceState.MULTI_FACE
                            showGuide()
                            buildSnackbar(
                                this.resources.getColor(R.color.red_fail),
                                android.R.drawable.ic_dialog_alert,
                                20f
                            )
                            showSnackbar(OBStrings.view.snackbar.onlyOneFace.text)
                            dismissCenterToast()
                        }
                    }
                    // No guidance is shown here; the state is only reset so a later DETECTED
                    // counts as a transition.
                    FaceState.NO_DETECTION -> {

                        if (faceState != FaceState.NO_DETECTION) {
                            startCountDown = false
                            selfiePresenter?.setReadyToCapture(false)
                            faceState = FaceState.NO_DETECTION
                        }
                    }
                }
            }
        } else if (!ObPreview.previewSelfie) {
            isManualIsPhoto(s)
        }
    }

    /**
     * In manual mode, CLOSER and FURTHER still count as a face present, so only missing, multiple
     * or rotated faces disable capture.
     */
    private fun isManualIsPhoto(s: FaceState) {
        runOnUiThread {
            when (s) {
                FaceState.NO_DETECTION,
                FaceState.MULTI_FACE,
                FaceState.ROTATED -> {
                    isDetecterPhoto = false
                    selfiePresenter?.setReadyToCapture(false)
                }
                FaceState.DETECTED,
                FaceState.CLOSER,
                FaceState.FURTHER -> {
                    isDetecterPhoto = true
                    selfiePresenter?.setReadyToCapture(true)
                }
            }
        }
    }

    /**
     * Starts a 3-2-1 countdown on a background thread; the flags set here block further automatic
     * detection and tilt updates during it.
     */
    fun startCountDown() {

        onceCountdown = true
        startCountDown = true
        tvCountdown?.visibility = View.VISIBLE
        // Makes onDetection and updateDeviceStateKotlin ignore input until the screen ends.
        onPauseImage = true
        selfiePresenter?.setReadyToCapture(true)
        maskCamera?.visibility = View.GONE

        val canvasView: CanvasView? = capturerFragment.canvasView
        canvasView?.setStopFaceTransmit(false)

        // Trace: 3, 2 and 1 are shown one second apart; when i reaches 0 the camera and capturer
        // stop and any collected frames are analyzed, then one more pass clears the text and the
        // loop exits at -1.
        Thread {
            selfiePresenter?.startCamera()
            var i = 3
            // If startCountDown is cleared mid-way, the loop exits without stopping the camera.
            while (startCountDown && i >= 0) {
                countDownTimerFace(i)
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                if (--i == 0) {
                    cameraFragment.onStop()
                    capturerFragment.onStop()
                    // With no collected frames, the countdown ends without analysis or an error.
                    if (listBitmap.isNotEmpty() && listBitmap.size > 0) {
                        onStopImage = true
                        countDownTimerFace(0)
                        analyzerBitmap()
                    }
                }
            }
        }.start()
    }

    var isDetected = false
    override var elevatedDevice = false
    /**
     * Applies a stable tilt state on the UI thread, but only in automatic mode and before the
     * countdown; otherwise globalState stays unchanged so the listener retries.
     */
    private fun updateDeviceStateKotlin(state: DeviceState?) {
        runOnUiThread {
            if (state != globalState) {
                if (!onPauseImage && ObPreview.previewSelfie) {
                    // DOWN and UP set elevatedDevice, which makes onPreviewFrame skip face
                    // analysis until the device returns to RECT.
                    globalState = state

                    when (state) {
                        DeviceState.RECT -> {
                            startCountDown = false
                            elevatedDevice = false
                            hideCountDownTimerFace()
                            dismissCenterToast()
                            dismissSnackbar()
                            showGuide()
                            faceState = FaceState.NO_DETECTION
                        }
                        // DOWN and UP show the same toast text but play different voice steps.
                        DeviceState.DOWN -> {
                            startCountDown = false
                            elevatedDevice = true
                            hideCountDownTimerFace()
                            showCenterToast(OBStrings.view.bigToast.downDevice.text)
                            selfiePresenter
                                ?.speechVoice(SpeechSynthesizer.VoiceStep.RAISE_DEVICE)
                            dismissSnackbar()
                            dismissGuide()
                            faceState = FaceState.NO_DETECTION
                        }
                        DeviceState.UP -> {
                            startCountDown = false
                            elevatedDevice = true
                            hideCountDownTimerFace()
                            showCenterToast(OBStrings.view.bigToast.downDevice.text)
                            dismissSnackbar()
                            dismissGuide()
                            faceState = FaceState.NO_DETECTION
                            selfiePresenter
                                ?.speechVoice(SpeechSynthesizer.VoiceStep.DOWN_DEVICE)
                        }
                        null -> {}
                    }
                }
            }
        }
    }

    /**
     * The overlay is hidden with INVISIBLE, so it keeps its layout space.
     */
    fun showCenterToast(text: String?) {
        toastOverlayText?.text = text
        toastOverlay?.visibility = View.VISIBLE
    }

    fun dismissCenterToast() {
        toastOverlay?.visibility = View.INVISIBLE
    }

    private fun loadHelpFragment(stepType: ObStep.ObStepType) {
        helpFragment = HelpFragment.newInstance(stepType)
        loadFragment(helpFragment, R.id.fl_help)
    }

    private fun loadBottomBarFragment(mode: BottomBarMode, item: BottomBarItem) {
        bottomBarFragment = BottomBarFragment.newInstance(mode, item)
        loadFragment(bottomBarFragment, R.id.fl_bottom_bar)
    }

    /**
     * Help visibility pauses and resumes the detection timer so the time spent reading help does
     * not count toward expiry.
     */
    override fun onShow() {
        if (obTimerTask != null) {
            obTimerTask?.pause()
        }
    }

    override fun onDismiss() {
        if (obTimerTask != null) {
            obTimerTask?.resume()
        }
    }

    /**
     * Both methods only update the bottom bar's percentage display.
     */
    fun resetProgressUploadFile() {
        bottomBarFragment?.updatePercent(0)
    }

    fun updateProgressUploadFile(per: Int) {
        bottomBarFragment?.updatePercent(per)
    }

    /**
     * Sets the same bottom bar as evaluateAction(2) without touching the mask or canvas, and does
     * not switch to the UI thread.
     */
    fun bottomModeCheck() {
        bottomBarFragment?.setMode(BottomBarMode.CHECK)
        bottomBarFragment?.setDescription(
            facialDataObject
                ?.stylesStringsData
                ?.faceOkText
        )
    }

    /**
     * Overridden so every exit path reports END and closes the FACE_CAPTURE screen in BAM.
     */
    override fun finish() {
        obStatusChanged.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.END))
        ObCore.obBAM?.finish(ObScreen.FACE_CAPTURE)
        super.finish()
    }

    /**
     * Must run before the camera fragment loads; prepareCamera calls it first.
     */
    private fun setupNative() {
        val pidroidConfig = PidroidConfig()
        pidroidConfig.isProminentFaceOnly = true
        pidroidConfig.qthreshold = 1.5f
        Pidroid.setup(this, pidroidConfig)
    }

    /**
     * Assigns the lateinit cameraFragment; the countdown and analyzerBitmap use it and would throw
     * if this had not run.
     */
    fun loadCameraFragment() {
        cameraFragment = CameraFragment.newInstance()
        supportFragmentManager
            ?.beginTransaction()
            ?.replace(mPreviewContainer!!.id, cameraFragment)
            ?.commit()
    }

    /**
     * Assigns the lateinit capturerFragment on camera start; evaluateAction(2), startCountDown and
     * onPreviewFrame touch it and would throw before this has run.
     */
    fun loadCapturerFragment() {
        capturerFragment = CapturerFragment.newInstance(1)
        supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.capturer_fragment, capturerFragment)
            ?.commit()
        // The 500 ms delay gives the replaced fragment time to create its canvas; this only
        // applies when the screen opened in manual mode.
        Handler().postDelayed({
            if (isPreviewSelfie && !ObPreview.previewSelfie) {
                capturerFragment
                    .canvasView
                    ?.setStopFaceTransmit(false)
            }
        }, 500)
    }

    override fun onCameraStart() { loadCapturerFragment() }

    /**
     * Each frame goes to the listeners added through addCameraPreviewListener, if any. Face
     * analysis is skipped while the device is tilted up or down.
     */
    override fun onPreviewFrame(bitmap: Bitmap, faceDetection: Boolean) {
        // Listeners receive every frame before any analysis, including frames that arrive while
        // the device is tilted.
        for (cameraPreviewListener in cameraPreviewListenerList.orEmpty()) {
            cameraPreviewListener.onPreviewFrame(bitmap)
        }
        if (!elevatedDevice) {
            // A new flag and a new thread are created for each frame that asks for detection.
            val fNewAnalyze = Ref.BooleanRef()
            if (faceDetection) Thread(FrameAnalysisRunnable(this, bitmap, fNewAnalyze)).start()
        }
        // Once a manual tap was accepted, each later frame is added to listBitmap and analysis
        // starts again.
        if (isClickBtnCameraPhoto) {
            bottomBarFragment!!.setMode(BottomBarMode.CHECK)
            maskCamera?.visibility = View.GONE
            capturerFragment.canvasView?.setStopFaceTransmit(false)
            listBitmap.add(bitmap)
            analyzerBitmap()
        }
    }

    override fun onCapturerFinish() {}

    override fun onTrimMemory(level: Int) {}

    /**
     * Duplicates are not filtered, so a listener added twice receives each frame twice.
     */
    fun addCameraPreviewListener(cameraPreviewListener: CameraPreviewListener) {
        if (cameraPreviewListenerList == null) cameraPreviewListenerList = ArrayList()
        cameraPreviewListenerList!!.add(cameraPreviewListener)
    }

    /**
     * Stops the camera and submits each collected bitmap to the face analyzer; results arrive
     * asynchronously and comparePhoto runs when the shared counter reaches listBitmap.size.
     */
    private fun analyzerBitmap() {
        runOnUiThread(ShowFaceOkDescriptionRunnable(this))
        //camera stop
        cameraFragment.camera2.stop()
        runOnUiThread(ShowPercentModeRunnable(this))

        // num is shared with AnalyzerBitmapFaceListener and the failure listener, and both see the
        // same count of finished bitmaps.
        val num = Ref.IntRef()
        if (listBitmap.isNotEmpty()) {
            for (bitmap in listBitmap) {
                val frame = MLFrame.fromBitmap(bitmap)
                task = analyzer!!.asyncAnalyseFrame(frame)
                task
                    ?.addOnSuccessListener(AnalyzerBitmapFaceListener(bitmap, this, num))
                    ?.addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            //Pasa a la siguiente foto
                            num.element++
                            if (num.element == listBitmap.size) {
                                comparePhoto()
                            }
                        }
                    })
            }
        } else {
            //Si viene vacio es porque no hay ninguna foto que el detector haya detectado
            onPauseBackGround = true
            selfiePresenter?.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
            finish()
        }
    }

    /**
     * Picks the entry whose eyes are both more open than the current best, then accepts it only if
     * both eyes exceed 0.40.
     */
    fun comparePhoto() {
        alreadyFinish = true
        if (faces.size > 0) {
            val mli = intArrayOf(0)
            var maxLength: MLFace? = null
            var max: Bitmap? = null
            for ((key, value) in faces) {
                mli[0]++
                if (max == null && maxLength == null) {
                    max = value
                    maxLength = key
                }
                // Example: A(0.6, 0.7) is the baseline; B(0.8, 0.5) is rejected because its right
                // eye is lower; C(0.9, 0.9) replaces A.
                if (key.opennessOfLeftEye() > maxLength!!.opennessOfLeftEye() && key.opennessOfRightEye() > maxLength.opennessOfRightEye()) {
                    max = value
                    maxLength = key
                }
                // mli counts visited entries, so the accept or reject decision happens exactly
                // once, on the last entry.
                if (mli[0] == faces.size) {
                    if (maxLength.opennessOfLeftEye() > 0.40 &&
                        maxLength.opennessOfRightEye() > 0.40) {
                        // preScale(-1, 1) mirrors the bitmap horizontally before it is delivered.
                        val m = Matrix()
                        m.preScale(-1f, 1f)
                        val bmpFlipH =
                            Bitmap.createBitmap(max, 0, 0, max!!.width, max.height, m, true)
                        onSuccessFaceDetection(bmpFlipH)
                    }
                    else{
                        onPauseBackGround = true
                        selfiePresenter?.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
                        finish()
                    }
                }
            }
        }
        else {
            onPauseBackGround = true
            selfiePresenter?.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
            finish()
        }
    }

    /**
     * FACIAL_DATA_OBJECT and IS_PREVIEW_SELFIE are the intent extra keys read in onCreate.
     */
    companion object {
        private const val RC_HANDLE_GMS = 9001
        const val FACIAL_DATA_OBJECT = "facial_data_object"
        const val IS_PREVIEW_SELFIE = "is_preview_selfie"
        private const val TAG = "SelfieActivity"
        /**
         * Kept in the companion object, so the tick count is shared by every instance of this
         * activity and carries over between them.
         */
        private var changeStateTicks = 5
        /**
         * A new tilt state is applied once the count goes above this value.
         */
        private const val maxTicksToChangeState = 3
        private const val WAITING_FACE = 1
        private const val FACE_OK = 2
        var handlerStopService = Handler()
    }
}
