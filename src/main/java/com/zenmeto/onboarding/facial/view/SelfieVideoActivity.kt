/*
 * Runs a selfie capture screen that guides the user with face-state messages, device-tilt checks
 * and a countdown, then picks the frame with the most open eyes; alongside it, the screen joins
 * and records an OpenVidu video session. Once camera permission is granted, one worker thread
 * starts the backend join request and another sets up Pidroid. Camera frames arrive in
 * onPreviewFrame and are passed to registered preview listeners, among them the session's canvas
 * capturer. Detector results enter through onDetection, accelerometer readings through a debounced
 * listener, and timer ticks through onTick; many boolean fields shared across UI, timer, sensor
 * and worker threads decide which of these may act. Capture ends in analyzerBitmap and
 * comparePhoto, which stop recording and either hand the image to SelfieVideoPresenter or report
 * an error and close.
 */
package com.zenmeto.onboarding.facial.view

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hmf.tasks.Task
import com.huawei.hms.mlsdk.MLAnalyzerFactory
import com.huawei.hms.mlsdk.common.MLFrame
import com.huawei.hms.mlsdk.face.MLFace
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting
import com.zenmeto.R
import com.zenmeto.dobbackend.openvidu.ServiceController
import com.zenmeto.dobbackend.openvidu.ServiceControllerListener
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.ObPreview
import com.zenmeto.onboarding.bam2.entity.enums.ObBamButton
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.commons.entity.BottomBarItem
import com.zenmeto.onboarding.commons.entity.BottomBarMode
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.ObStatusInfo
import com.zenmeto.onboarding.commons.entity.ViewUtils
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObFaceDetectorStep
import com.zenmeto.onboarding.commons.entity.workflow.OBEventsDelegate
import com.zenmeto.onboarding.commons.presenter.ObTimerTask
import com.zenmeto.onboarding.commons.view.ObSnackbar
import com.zenmeto.onboarding.commons.view.fragments.BottomBarFragment
import com.zenmeto.onboarding.commons.view.fragments.HelpFragment
import com.zenmeto.onboarding.facial.entity.DeviceState
import com.zenmeto.onboarding.facial.entity.FaceState
import com.zenmeto.onboarding.facial.presenter.SelfieVideoPresenter
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer
import com.zenmeto.onboarding.webrtc.openvidu.LocalParticipantSelfie
import com.zenmeto.onboarding.webrtc.openvidu.ParticipantSelfie
import com.zenmeto.onboarding.webrtc.openvidu.SessionSelfie
import com.zenmeto.onboarding.webrtc.websocket.CustomListenerActions
import com.zenmeto.onboarding.webrtc.websocket.CustomWebSocketSelfie
import com.zenmeto.onboarding.webrtc.websocket.EventManagerSelfie
import com.neovisionaries.ws.client.ThreadType
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketState
import com.zenmeto.textos.OBStrings
import com.suaro.pidroid.Pidroid
import com.suaro.pidroid.core.PidroidConfig
import com.suaro.realtimesample.camera.Camera
import com.suaro.realtimesample.camera.view.CameraFragment
import com.suaro.realtimesample.capturer.Capturer
import com.suaro.realtimesample.capturer.view.CapturerFragment
import com.suaro.realtimesample.core.CameraPreviewListener

import java.io.IOException
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_main_guiomar.*

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/**
 * Acts as its own listener for help visibility, the bottom bar camera button, timer ticks, camera
 * and capturer views, and the WebSocket and session events of the selfie session; most of the
 * WebSocket and session callbacks only log.
 */
class SelfieVideoActivity : ObBaseActivity(), View.OnClickListener,
    ObTimerTask.TimerTaskListener, HelpFragment.OnVisibleListener,
    BottomBarFragment.OnCameraButtonClickListener, Camera.View, Capturer.View,
    CustomListenerActions,
    EventManagerSelfie {

    /**
     * Overlay drawn over the preview; it is passed to SelfieVideoPresenter at creation and hidden
     * together with maskCamera in dismissGuide and onExpired.
     */
    private var mGraphicOverlay: GraphicOverlay? = null

    /**
     * Keeps the countdown loop started by startCountDown running; any other face or tilt state
     * sets it to false, which ends the loop at its next one-second check.
     */
    private var startCountDown = true

    private var viewUtils: ViewUtils? = null
    private var greenSuccessColor: Int = 0
    private var stateSnackbar: ObSnackbar? = null
    private var iconHelpBarContent: FrameLayout? = null
    /**
     * Shared status listener taken from ObCore, used for the START report in onCreate and the END
     * report in finish.
     */
    private val obStatusChanged = ObCore.obStatusChanged

    /**
     * Guide controller
     */
    private var maskCamera: CircleOverlayView? = null

    /**
     * Toast overlay controller
     */
    private var toastOverlay: View? = null
    private var toastOverlayText: TextView? = null
    private var tvCountdown: TextView? = null

    /**
     * Detection timer
     */
    private var detectionTimer: Timer? = null
    /**
     * Receivers of every preview frame; the list is created lazily by addCameraPreviewListener.
     */
    private var cameraPreviewListenerList: ArrayList<CameraPreviewListener>? = null

    /**
     * Face detectors
     */
    private var faceState: FaceState? = null

    /**
     * Accelerometer sensor
     */
    private var sensorManager: SensorManager? = null
    private var accelerometerSensor: Sensor? = null
    private var accelerometerPresent: Boolean = false
    /**
     * deviceState holds the latest raw tilt reading being debounced, while globalState is the tilt
     * state last applied to the UI; onDetection only gives guidance while globalState is RECT.
     */
    private var deviceState: DeviceState? = null
    private var globalState: DeviceState? = null


    /**
     * Only read as a guard in this class: while true, a focus loss does not close the screen and a
     * DETECTED face does not start the countdown.
     */
    private var onExpiredTimeout: Boolean = false

    /**
     * Set once the screen is closing or an error has been reported, so a later focus loss does not
     * run the interruption path again.
     */
    private var onPauseBackGround: Boolean = false

    /**
     * True while the device is tilted UP or DOWN; set back to false when it returns upright.
     */
    private var elevatedDevice = false
    /**
     * Set when the countdown starts; from then on onDetection skips automatic guidance and
     * updateDeviceStateKotlin ignores tilt changes, so the countdown is not disturbed.
     */
    private var onPauseImage: Boolean = false

    private var selfiePresenter: SelfieVideoPresenter? = null

    private var bottomBarFragment: BottomBarFragment? = null

    /**
     * Timer task
     */
    private var obTimerTask: ObTimerTask? = null

    /**
     * True when the face is good enough for a manual photo; onCameraButtonClick requires it, and
     * without it the step fails with NOT_FACE_DETECTOR.
     */
    private var isDetecterPhoto: Boolean = false
    private var isPreviewSelfie: Boolean = false

    /**
     * Last value passed to evaluateAction, or -1 before any call; onTick skips repeats of action
     * 1. The value is written inside the UI runnable, so a tick that arrives before that runnable
     * has run still posts another update.
     */
    private var lastAction = -1

    private var obStepType: ObStep.ObStepType? = null



    private var helpFragment: HelpFragment? = null

    /**
     * Set once a face has been accepted or manual mode has started; onDetection then stops
     * automatic guidance and only updates manual readiness.
     */
    private var isDetected = false

    /**
     * Set by the camera button; while it is true, every preview frame is appended to listBitmap
     * and analysed.
     */
    private var isClickBtnCameraPhoto = false

    private var task: Task<List<MLFace>>? = null

    private var analyzer: MLFaceAnalyzer? = null

    /**
     * Set on a successful capture; showGuide then no longer shows the mask, and onDetection
     * ignores further states.
     */
    private var imageCaptured: Boolean = false

    /**
     * When false, the captured image goes straight to the presenter's next step; when true, it is
     * sent as evidence while upload progress is shown.
     */
    private var interactWithSaas = false

    /**
     * True from preparePermissions until the permission result is known, so the focus loss caused
     * by the system permission dialog is not treated as leaving the screen.
     */
    private var requestPermissions: Boolean = false

    /**
     * Set when capture processing begins; it suppresses the focus-loss interruption path.
     */
    private var alreadyFinish: Boolean = false

    /**
     * Set while the manual capture dialog is shown and cleared when focus returns, for the same
     * reason as requestPermissions.
     */
    private var infoDialogShown: Boolean = false

    var initVideoPermissions: Boolean = false



    private var facialDataObject: ObFaceDetectorStep.FacialDataObject? = null

    var picPath: String? = null

    /**
     * Frames collected for analysis; analyzerBitmap runs the face analyzer on each of them.
     */
    val listBitmap: ArrayList<Bitmap> = ArrayList()

    var cTimer: CountDownTimer? = null

    //Mobile services
    lateinit var requestQueue: RequestQueue

    /**
     * Created in connectAndPublish; startWebSocket and leaveButtonPressed use it with !!, so it
     * must be set before they run.
     */
    private var session: SessionSelfie? = null

    private var webSocket: CustomWebSocketSelfie? = null

    var isErrorJoin = false

    var isPermissionCameraEnable = true

    var isPermissionAudioEnable = true

    private var localVideoView: VideoView? = null

    private var onStopImage = false

    /**
     * Set when the countdown starts and never cleared in this class, so after the first countdown
     * the accelerometer listener no longer applies tilt changes.
     */
    private var onceCountdown = false

    var myRunnableStopService: Runnable? = null

    var isServiceStart = false

    /**
     * Set by finishService; after that, a connection failure while leaving is still treated as
     * finished.
     */
    var isFinish = false

    var countStartRec = 0

    private var mPreviewContainer: FrameLayout? = null

    private lateinit var cameraFragment: CameraFragment

    private lateinit var capturerFragment: CapturerFragment

    /**
     * Only cancelled in this class, in stopProcess and onDisconnect.
     */
    private var keepAliveTimer: Timer? = null

    private var layout_2: LinearLayout? = null

    /**
     * Single-face analysis results, each mapped to the frame it came from; comparePhoto chooses
     * the best entry.
     */
    private val faces: HashMap<MLFace, Bitmap> = HashMap()

    /**
     * JSON body carrying the user id and tokens, sent with the leave and force-leave requests. It
     * is built when the activity object is constructed, so it holds the ObCore and OBConfig values
     * of that moment.
     */
    val transactionData =
        "{\"uid\":\"" + ObCore.userId + "\", \"token\": \"" + ObCore.tokenAuth + "\", \"bearerToken\": \"" + OBConfig.bearer + "\"}"

    var stop = true

    val handler = Handler()

    /**
     * ACTIVITY LIFE CYCLE
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_guiomar)
        this.mGraphicOverlay = findViewById<View>(R.id.face_overlay) as GraphicOverlay
        localVideoView = findViewById(R.id.local_gl_surface_view)
        // The intent must carry FACIAL_DATA_OBJECT: the non-null cast throws if the extra is
        // missing, and the presenter below is also built from this object with !!.
        facialDataObject = intent.extras?.get(FACIAL_DATA_OBJECT) as ObFaceDetectorStep.FacialDataObject
        isPreviewSelfie = intent.getBooleanExtra(IS_PREVIEW_SELFIE, false)
        mPreviewContainer = findViewById(R.id.camera_fragment_session)
        requestQueue = Volley.newRequestQueue(this)
        layout_2 = findViewById(R.id.topLayoutVideo)
        obStepType = facialDataObject?.let { ObStep.ObStepType.getFromValue(it.stepTypeValue) }
        // The presenter needs the preview container's context and the overlay, so the layout views
        // above must be looked up first.
        selfiePresenter = SelfieVideoPresenter(
            facialDataObject!!,
            this,
            mPreviewContainer!!.context,
            mGraphicOverlay!!
        )

        ObCore.obBAM?.start(ObScreen.FACE_CAPTURE)

        // Evidence is sent to the backend unless the step data sets interactWithSaas to 0.
        interactWithSaas = facialDataObject == null || facialDataObject!!.interactWithSaas != 0

        // Path in the app cache directory for the selfie image.
        picPath = "${cacheDir}/selfie.jpg"

        // setupView reads facialDataObject, so it must run after the extra has been read.
        setupView()


        // Both tilt states start as RECT, so detection guidance is allowed before the first
        // accelerometer reading arrives.
        faceState = FaceState.NO_DETECTION

        deviceState = DeviceState.RECT
        globalState = DeviceState.RECT


        // Only the first accelerometer reported is used. Without one, the tilt checks are skipped
        // entirely and globalState stays RECT.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensorList = sensorManager?.getSensorList(Sensor.TYPE_ACCELEROMETER)
        if (sensorList != null && sensorList.isNotEmpty()) {
            accelerometerPresent = true
            accelerometerSensor = sensorList[0]
        } else {
            accelerometerPresent = false
        }

        // Reports START for this step type; finish() reports END.
        obStatusChanged.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.START))


        //ON-DEVICE ANALYSIS MODE
        val setting = MLFaceAnalyzerSetting.Factory()
            .setPerformanceType(2)
            .setFeatureType(1)
            .setKeyPointType(1)
            .setShapeType(2)
            .setPoseDisabled(false)
            .create()
        // Creates the on-device face analyzer from the settings above; analyzerBitmap runs it on
        // captured frames and onDestroy stops it.
        analyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer(setting)
    }

    /**
     * Builds the fixed parts of the screen: header icons and title, the big toast colours and
     * text, the countdown view, and the help and bottom bar fragments.
     */
    private fun setupView() {
        viewUtils = ViewUtils(this)
        viewUtils?.showView(findViewById(R.id.icon_info_bar_container))
        viewUtils?.showView(findViewById(R.id.icon_help_bar_container))
        greenSuccessColor = resources.getColor(R.color.green_success)

        val infoIcon = findViewById<ImageView>(R.id.icon_info_bar)
        // Reads the selfie icon resource from the onboarding theme; getResourceId falls back to 0
        // when the attribute is absent, and the array is recycled right after the read.
        val typedArray = theme.obtainStyledAttributes(
            R.style.AppTheme_Onboarding,
            intArrayOf(ObStyles.logo.iconSelfieImageAttr)
        )
        infoIcon.setImageResource(typedArray.getResourceId(0, 0))
        typedArray.recycle()
        findViewById<TextView>(R.id.bar_title).text = facialDataObject?.stylesStringsData?.title

        iconHelpBarContent = findViewById(R.id.icon_help_bar_container)
        iconHelpBarContent?.setOnClickListener(this)


        //Toast overlay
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

        toastOverlayText?.text =
            OBStrings.view.selfieVideo.infoLabel.turnDocumentSide.text


        tvCountdown = findViewById(R.id.tvCountdown)

        // bottomBarItemText is required here: the !! throws if the step data lacks it.
        val item = BottomBarItem(
            R.drawable.ic_user,
            facialDataObject?.stylesStringsData?.bottomBarItemText!!
        )
        //Load help fragment
        loadHelpFragment(ObStep.ObStepType.SELFIE)
        //Load bottom bar fragment
        loadBottomBarFragment(BottomBarMode.SELFIE, item)


    }

    /**
     * Runs on every resume, so permission checking, and with it the camera and session startup
     * threads, is attempted again each time the activity comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        maskCamera = findViewById(R.id.maskCamera)
        maskCamera?.setColorStoke(R.attr.colorMask, true)

        preparePermissions()

        // This registration is undone in onStop and in onSuccessFaceDetection.
        if (accelerometerPresent) {
            sensorManager?.registerListener(
                accelerometerListener,
                accelerometerSensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        // The spoken prompt depends on whether automatic (preview) capture or manual capture is
        // active.
        if (ObPreview.previewSelfie) {
            selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.SELFIE)
        } else {
            selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.SELFIE_MANUAL)
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {

        Log.e("ObVideo", "onWindowFocusChanged")
        if (hasFocus) {
            infoDialogShown = false
        }
        // A focus loss counts as leaving the flow only when no permission dialog, info dialog,
        // finished capture or timeout explains it. In that case the timer stops and the camera is
        // released; unless a valid image was already captured, the interruption is logged and the
        // screen closes.
        if (!hasFocus && !onPauseBackGround && !onExpiredTimeout && !alreadyFinish && !requestPermissions && !infoDialogShown) {
            onPauseBackGround = true
            detectionTimer?.cancel()
            selfiePresenter?.releaseCamera()
            selfiePresenter?.finished()
            if (!processCompleted()) {
                ObCore.obBAM?.addEvent(ObEvents.FLOW_INTERRUPTION)
                finish()
            }
        }
        super.onWindowFocusChanged(hasFocus)
    }


    override fun onPause() {
        super.onPause()

    }

    /**
     * A cancelled Timer cannot be reused; startDetectionTimers always creates a new one.
     */
    override fun onStop() {
        super.onStop()
        detectionTimer?.cancel()
        if (accelerometerPresent) {
            sensorManager?.unregisterListener(accelerometerListener)
        }
    }

    fun finishView() {
        finish()
    }

    /**
     * An IOException from stopping the analyzer is only logged, so destruction continues.
     */
    override fun onDestroy() {
        super.onDestroy()
        detectionTimer?.cancel()
        selfiePresenter?.onDestroy()
        try {
            analyzer?.stop()
        } catch (e: IOException) {
            Log.e(TAG, e.toString())
        }
    }


    /**
     * The flag is raised before asking, so the focus loss from the permission dialog is ignored;
     * prepareCamera clears it at once when permission is already granted.
     */
    private fun preparePermissions() {
        requestPermissions = true
        prepareCamera()
    }

    /**
     * With permission, two independent threads start, one for the session join request and one for
     * Pidroid setup; they are not ordered against each other. Without permission, the result of
     * the request arrives in onRequestCamera.
     */
    private fun prepareCamera() {
        if (super.hasCameraPermission()) {
            requestPermissions = false
            Thread { initCameraStartOpenVidu() }.start()
            Thread { setupNative() }.start()

        } else {
            super.requestCamera()
        }
    }

    /**
     * A refusal reports CAMERA_PERMISSION_REJECTED and closes the screen; onPauseBackGround is set
     * first, so the focus change on closing does not also log an interruption.
     */
    override fun onRequestCamera(resultCode: Int) {
        requestPermissions = false
        if (resultCode == Activity.RESULT_OK) {
            Log.e("ObVideo", "startCameraSource onRequestCamera")
            startCameraSource()
        } else {
            onPauseBackGround = true
            selfiePresenter?.error(ObErrorCode.CAMERA_PERMISSION_REJECTED.value(), null)
            finish()
        }
    }

    /**
     * Reports FACE_CHANNEL_INTERRUPTED and closes when the presenter reports that it could not
     * start the camera.
     */
    private fun createCameraSource() {
        if (super.hasCameraPermission()) {
            if (selfiePresenter?.startCamera() == false) {
                selfiePresenter?.error(ObErrorCode.FACE_CHANNEL_INTERRUPTED.value(), null)
                finish()
            }
        } else {
            super.requestCamera()
        }
    }


    /**
     * In automatic mode the detection timer starts. In preview-selfie mode the user goes straight
     * to manual capture, and the explanatory dialog is shown only while ObPreview.previewSelfie is
     * still true.
     */
    internal fun startCameraSource() {
        Log.e("ObVideo", "startCameraSource")

        selfiePresenter?.startCamera()
        if (!isPreviewSelfie) {
            ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.SELFIE_OPEN_AUTO)
            startDetectionTimers()
        } else {
            if (ObPreview.previewSelfie) {
                dialogInfoManualSelfie()
            } else {
                infoManualSelfie()
            }
        }
    }

    private fun startDetectionTimers() {
        detectionTimer = Timer()
        // The Timer runs the task at once and then every 1000 ms on its own thread, with this
        // activity passed as its listener; onShow and onDismiss pause and resume it.
        obTimerTask = ObTimerTask(30, this)
        detectionTimer?.schedule(obTimerTask, 0, 1000)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.icon_help_bar_container) {
            ObCore.obBAM?.addEvent(ObEvents.BUTTON_CLICK, ObBamButton.OPEN_HELP_BUTTON.type())
            helpFragment?.show()
        }
    }

    /**
     * Accepted only when the last face state allowed a photo; the flag set here is consumed by
     * onPreviewFrame on the following frames. Otherwise the step fails with NOT_FACE_DETECTOR.
     */
    override fun onCameraButtonClick() {

        if (selfiePresenter != null && isDetecterPhoto) {
            isDetecterPhoto = false
            isClickBtnCameraPhoto = true
        } else {
            onPauseBackGround = true
            selfiePresenter?.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
            finish()
        }
    }

    /**
     * FACE HANDLERS
     */
    override fun onTick(ticks: Long) {
        // Each tick only restores the waiting look (action 1), and only when it is not already the
        // last action shown.
        if (lastAction == 1) {
            return
        }
        evaluateAction(1)

    }

    /**
     * When the timer expires in automatic mode without a valid image, the flow falls back to
     * manual capture. The UI block hides the graphic overlay and leaves the mask visible, because
     * the mask is first hidden and then shown again when it is non-null.
     */
    override fun onExpired() {
        if (!processCompleted()) {
            if (ObPreview.previewSelfie) {
                dialogInfoManualSelfie()
                runOnUiThread { dismissSnackbar() }
                runOnUiThread {
                    if (mGraphicOverlay != null) {
                        mGraphicOverlay?.visibility = View.INVISIBLE
                        maskCamera?.visibility = View.INVISIBLE
                    }
                    if (maskCamera != null) {
                        maskCamera?.visibility = View.VISIBLE
                    }
                }
                runOnUiThread { dismissCenterToast() }
            }
        }
    }

    /**
     * previewSelfie is cleared first, so later checks in onDetection, updateDeviceStateKotlin and
     * onResume treat the flow as manual. The dialog is posted to the UI thread, while
     * infoManualSelfie runs at once without waiting for the dialog.
     */
    private fun dialogInfoManualSelfie() {
        ObPreview.previewSelfie = false

        runOnUiThread {
            val dialog = infoDialog(
                this@SelfieVideoActivity,
                OBStrings.common.dialog.manualCaptureImageTitle.text,
                OBStrings.common.dialog.manualCaptureImageText.text,
                OBStrings.view.dialog.retryButton.text
            )
            // Keeps the focus loss caused by the dialog from closing the screen.
            infoDialogShown = true
            dialog.show()
        }
        infoManualSelfie()
    }

    /**
     * Replaces the bottom bar with a PHOTO mode fragment and marks detection as done, so automatic
     * guidance stops; readiness from then on follows isManualIsPhoto.
     */
    private fun infoManualSelfie() {
        isDetecterPhoto = true
        ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.SELFIE_OPEN_MANUAL)
        loadBottomBarFragment(
            BottomBarMode.PHOTO,
            BottomBarItem(
                R.drawable.ic_user,
                facialDataObject?.stylesStringsData?.bottomBarItemText!!
            )
        )

        selfiePresenter?.isSelfieManual()
        isDetected = true
        selfiePresenter?.setReadyToCapture(true)
    }

    /**
     * Runs on the UI thread: 1 shows the waiting look with the mask colour; 2 shows check mode,
     * the face-ok text and a green mask, and re-enables face transmission. capturerFragment must
     * already be loaded for action 2, or the lateinit access throws.
     */
    private fun evaluateAction(action: Int) {
        runOnUiThread {
            lastAction = action
            when (action) {
                1 -> {
                    bottomBarFragment?.setBottomBarmode(BottomBarMode.SELFIE)
                    maskCamera?.setColorStoke(R.attr.colorMask, true)
                    maskCamera?.visibility = View.VISIBLE
                }
                2 -> {
                    bottomBarFragment?.setBottomBarmode(BottomBarMode.CHECK)
                    bottomBarFragment?.setDescription(
                        facialDataObject?.stylesStringsData?.faceOkText
                    )
                    maskCamera?.setColorStoke(greenSuccessColor, false)
                    capturerFragment.canvasView?.setStopFaceTransmit(false)
                }
            }
        }
    }

    /**
     * Synchronized together with onSuccessFaceDetection and onDetection. The capture counts as
     * complete only when the presenter reports a valid image; the result is false when there is no
     * presenter.
     */
    @Synchronized
    private fun processCompleted(): Boolean {
        return selfiePresenter?.isCaptureValidImage() ?: false
    }

    /**
     * comparePhoto calls this with the best frame. Tilt tracking stops, the timer pauses and the
     * success look is shown; 3000 ms later, without SaaS, the presenter's next step gets the image
     * and the screen closes. With SaaS, the bar switches to progress and the evidence is sent, or
     * FACE_SCAN_TIMEOUT is reported for a null image.
     */
    @Synchronized
    fun onSuccessFaceDetection(image: Bitmap?) {
        alreadyFinish = true
        imageCaptured = true
        if (accelerometerPresent) {
            sensorManager?.unregisterListener(accelerometerListener)
        }

        obTimerTask?.pause()

        evaluateAction(2)
        if (!interactWithSaas) {
            // Handler() binds to the Looper of the calling thread, so this method has to run on a
            // thread that has one.
            Handler().postDelayed({
                val result = image?.let { ObFaceDetectorStep.ObFaceDetectorResult(it) }
                if (result != null) {
                    selfiePresenter?.next(result)
                }
                finish()
            }, 3000)
        } else {
            Handler().postDelayed({
                if (image != null) {
                    bottomBarFragment?.setBottomBarmode(BottomBarMode.PERCENT)
                    selfiePresenter?.sendEvidence(image)
                } else {
                    selfiePresenter?.error(ObErrorCode.FACE_SCAN_TIMEOUT.value(), null)
                    finish()
                }
            }, 3000)
        }
    }

    /**
     * Looks up the snackbar view on every call and sets its colour, text size in sp, icon and
     * indefinite duration; it stays visible until dismissSnackbar.
     */
    internal fun buildSnackbar(backgroundColor: Int, icon: Int, textsize: Float) {
        stateSnackbar = findViewById(R.id.ob_snackbar)
        stateSnackbar?.setLayoutColor(backgroundColor)
        stateSnackbar?.setTextHeight(TypedValue.COMPLEX_UNIT_SP, textsize)
        stateSnackbar?.setIcon(icon)
        stateSnackbar?.setIndefinite()
    }

    /**
     * Does nothing until buildSnackbar has found the view.
     */
    internal fun showSnackbar(text: String?) {
        if (stateSnackbar != null) {
            stateSnackbar?.setMessage(text)
            stateSnackbar?.show()
        }
    }

    internal fun dismissSnackbar() {
        stateSnackbar?.hide()
    }

    /**
     * The mask is re-shown only before a capture; the graphic overlay is not made visible again
     * here.
     */
    internal fun showGuide() {
        if (mGraphicOverlay != null && maskCamera != null && !imageCaptured) {
            maskCamera?.visibility = View.VISIBLE
        }
    }

    internal fun dismissGuide() {
        if (mGraphicOverlay != null && maskCamera != null) {
            mGraphicOverlay?.visibility = View.INVISIBLE
            maskCamera?.visibility = View.INVISIBLE
        }
    }

    private fun hideCountDownTimerFace() {
        tvCountdown?.text = ""
    }


    /**
     * Called from the countdown thread, so the update is posted to the UI thread. A non-zero value
     * restarts the scale animation; 0 clears the text.
     */
    fun countDownTimerFace(countdown: Int) {
        runOnUiThread {
            if (countdown != 0) {
                val anim: Animation =
                    AnimationUtils.loadAnimation(baseContext, R.anim.scale)
                anim.reset()
                tvCountdown?.clearAnimation()
                tvCountdown?.text = countdown.toString()
                tvCountdown?.startAnimation(anim)


            } else {
                tvCountdown?.text = ""
            }

        }
    }

    /**
     * Entry point for detector results. Automatic guidance runs only when the state differs from
     * the last one handled. Every other case, including all states after detection or during
     * manual mode, only updates manual readiness through isManualIsPhoto. Each branch also checks
     * for a change of state, so repeated frames with the same state do nothing.
     */
    @Synchronized
    fun onDetection(state: FaceState) {
        //Guidance is only shown while nothing is captured, the device is upright and no manual capture is active
        if (!imageCaptured && globalState == DeviceState.RECT && state != faceState && !onPauseImage && !isDetected && !isDetecterPhoto) {
            if (ObPreview.previewSelfie) {
                runOnUiThread {
                    when (state) {
                        FaceState.ROTATED -> {
                            // A turned face hides the guide and snackbar, shows the centred
                            // look-forward toast and cancels any running countdown.
                            if (faceState != FaceState.ROTATED) {
                                startCountDown = false
                                selfiePresenter?.setReadyToCapture(false)
                                faceState = FaceState.ROTATED
                                dismissGuide()
                                dismissSnackbar()
                                showCenterToast(facialDataObject?.stylesStringsData?.lookFowardText)
                                selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.ROTATE_FACE)
                            }
                        }

                        // The distance states show the guide with an info snackbar that asks the
                        // user to move closer or further away.
                        FaceState.CLOSER -> {
                            if (faceState != FaceState.CLOSER) {
                                startCountDown = false
                                selfiePresenter?.setReadyToCapture(false)
                                faceState = FaceState.CLOSER
                                showGuide()
                                buildSnackbar(
                                    ContextCompat.getColor(
                                        this,
                                        R.color.buildSnackbar
                                    ), R.drawable.ic_info, 20f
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
                                    ContextCompat.getColor(
                                        this,
                                        R.color.buildSnackbar
                                    ), R.drawable.ic_info, 20f
                                )
                                showSnackbar(facialDataObject?.stylesStringsData?.getAwayText)
                                dismissCenterToast()
                            }
                        }

                        // A frontal face is latched: isDetected stops further guidance, and the
                        // countdown starts unless the timer has already expired.
                        FaceState.DETECTED -> {
                            if (faceState != FaceState.DETECTED) {
                                isDetected = true
                                selfiePresenter?.setReadyToCapture(true)
                                if (!onExpiredTimeout) {
                                    faceState = FaceState.DETECTED
                                    dismissSnackbar()
                                    dismissGuide()
                                    dismissCenterToast()
                                    startCountDown()
                                }
                            }
                        }

                        // More than one face uses a red alert snackbar instead of the info style.
                        FaceState.MULTI_FACE -> {
                            if (faceState != FaceState.MULTI_FACE) {
                                startCountDown = false
                                selfiePresenter?.setReadyToCapture(false)
                                faceState = FaceState.MULTI_FACE
                                showGuide()
                                buildSnackbar(
                                    resources.getColor(R.color.red_fail),
                                    android.R.drawable.ic_dialog_alert, 20f
                                )
                                showSnackbar(OBStrings.view.snackbar.onlyOneFace.text)
                                dismissCenterToast()
                            }
                        }
                        // Losing the face only cancels readiness and the countdown; the current
                        // messages stay on screen.
                        FaceState.NO_DETECTION -> {
                            if (faceState != FaceState.NO_DETECTION) {
                                startCountDown = false
                                selfiePresenter?.setReadyToCapture(false)
                                faceState = FaceState.NO_DETECTION
                            }
                        }
                        else -> {
                        }
                    }
                }
            } else {
                isManualIsPhoto(state)
            }

        } else {
            isManualIsPhoto(state)
        }

    }

    /**
     * Maps a face state to manual readiness: usable states (detected, closer, further) allow the
     * photo, and the rest block it. For example, FURTHER after detection still sets
     * isDetecterPhoto to true.
     */
    private fun isManualIsPhoto(state: FaceState) {
        runOnUiThread {
            when (state) {
                FaceState.ROTATED, FaceState.MULTI_FACE, FaceState.NO_DETECTION -> {
                    isDetecterPhoto = false
                    selfiePresenter?.setReadyToCapture(false)
                }

                FaceState.DETECTED, FaceState.CLOSER, FaceState.FURTHER -> {
                    isDetecterPhoto = true
                    selfiePresenter?.setReadyToCapture(true)
                }
                else -> {
                }
            }
        }
    }


    /**
     * Must run on the UI thread because it changes views; only the loop runs on a worker thread.
     * From here on, onPauseImage and onceCountdown freeze guidance and tilt changes.
     */
    internal fun startCountDown() {


        onceCountdown = true
        startCountDown = true

        tvCountdown?.visibility = View.VISIBLE
        onPauseImage = true
        selfiePresenter?.setReadyToCapture(true)
        maskCamera?.visibility = View.GONE
        capturerFragment.canvasView?.setStopFaceTransmit(false)
        Thread {
            selfiePresenter?.startCamera()
            var countdown = 3

            // Trace without interruption: show 3, wait 1 s, show 2, wait, show 1, wait. The
            // countdown then reaches 0: the camera and capturer fragments stop and, if frames were
            // collected, 0 is shown and analysis starts. The loop then shows 0 once more, waits
            // and exits at -1. Setting startCountDown to false ends it at the next check.
            while (startCountDown && countdown >= 0) {
                countDownTimerFace(countdown)
                try {
                    Thread.sleep(1000);
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                countdown--
                if (countdown == 0) {
                    cameraFragment.onStop()
                    capturerFragment.onStop()
                    if (listBitmap.isNotEmpty()) {
                        onStopImage = true
                        countDownTimerFace(0)
                        analyzerBitmap()
                    }
                }
            }

        }.start()
    }

    /**
     * Applies a debounced tilt change only when it differs from the applied state, no countdown is
     * running and automatic mode is on. Every branch cancels the countdown and resets faceState to
     * NO_DETECTION, so the next detector result is evaluated afresh once the device is upright.
     */
    private fun updateDeviceStateKotlin(state: DeviceState?) {
        runOnUiThread {
            if (state != globalState && !onPauseImage && ObPreview.previewSelfie) {
                globalState = state
                when (state) {
                    // UP and DOWN show the same toast text but speak different prompts.
                    DeviceState.UP -> {
                        startCountDown = false
                        elevatedDevice = true
                        hideCountDownTimerFace()
                        showCenterToast(OBStrings.view.bigToast.downDevice.text)
                        dismissSnackbar()
                        dismissGuide()
                        faceState = FaceState.NO_DETECTION
                        selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.DOWN_DEVICE)
                    }

                    DeviceState.DOWN -> {
                        startCountDown = false
                        elevatedDevice = true
                        hideCountDownTimerFace()
                        showCenterToast(OBStrings.view.bigToast.downDevice.text)
                        selfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.RAISE_DEVICE)
                        dismissSnackbar()
                        dismissGuide()
                        faceState = FaceState.NO_DETECTION
                    }

                    // Returning upright clears the tilt toast and snackbar and shows the guide
                    // again.
                    DeviceState.RECT -> {
                        startCountDown = false

                        elevatedDevice = false
                        hideCountDownTimerFace()
                        dismissCenterToast()
                        dismissSnackbar()
                        showGuide()
                        faceState = FaceState.NO_DETECTION
                    }
                    else -> {
                    }
                }
            }
        }
    }

    internal fun showCenterToast(text: String?) {
        toastOverlayText?.text = text
        toastOverlay?.visibility = View.VISIBLE
    }

    internal fun dismissCenterToast() {
        toastOverlay?.visibility = View.INVISIBLE
    }

    /**
     * INFO AND HELP DIALOGS
     */
    private fun loadHelpFragment(obStepType: ObStep.ObStepType) {
        // Each fragment goes into a fixed container; loading again replaces the previous fragment,
        // as infoManualSelfie does for the bottom bar.
        helpFragment = HelpFragment.newInstance(obStepType)
        loadFragment(helpFragment!!, R.id.fl_help)
    }

    private fun loadBottomBarFragment(mode: BottomBarMode, item: BottomBarItem) {
        bottomBarFragment = BottomBarFragment.newInstance(mode, item)
        loadFragment(bottomBarFragment!!, R.id.fl_bottom_bar)
    }

    /**
     * Pauses the detection timer while the help fragment is visible; onDismiss resumes it.
     */
    override fun onShow() {
        obTimerTask?.pause()
    }

    override fun onDismiss() {
        obTimerTask?.resume()
    }

    //UPDATE FRAGMENT PROGRESS
    fun resetProgressUploadFile() {
        bottomBarFragment?.updatePercent(0)
    }

    fun updateProgressUploadFile(percentage: Int) {
        bottomBarFragment?.updatePercent(percentage)
    }

    fun bottomModeCheck() {
        bottomBarFragment?.setBottomBarmode(BottomBarMode.CHECK)
        bottomBarFragment?.setDescription(facialDataObject?.stylesStringsData?.faceOkText)
    }

    /**
     * Every normal close passes through here and reports END and the end of the BAM screen;
     * stopProcess calls super.finish() directly and skips both.
     */
    override fun finish() {
        obStatusChanged.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.END))
        ObCore.obBAM?.finish(ObScreen.FACE_CAPTURE)
        super.finish()
    }

    /**
     * Constants
     */
    companion object {

        const val FACIAL_DATA_OBJECT = "facial_data_object"
        const val IS_PREVIEW_SELFIE = "is_preview_selfie"
        private val TAG = "SelfieVideoActivity"

        /**
         * Shared by all instances and created when the class is first loaded, so that happens on a
         * thread that must have a Looper; finishService and stopProcess remove
         * myRunnableStopService from it.
         */
        var handlerStopService: Handler? = Handler()

        private val RC_HANDLE_GMS = 9001
        private val WAITING_FACE = 1
        private val FACE_OK = 2
        private val TIMER_INTERVAL = 1000
        /**
         * The accelerometer must report the same state more than this many further times before
         * that state is applied; changeStateTicks lives in the companion and is shared by all
         * instances.
         */
        private val maxTicksToChangeState = 3
        private var changeStateTicks = 5

        //SEPBLAC VIEW EVALUATION CONSTANTS
        private val SEPBLAC_FRONT_0 = 0
        /**
         * These durations derive from OBConfig.videoSelfieDurationInSeconds. Example with 20 s and
         * two sides: front 8 s, front success 2 s, back 8 s, back success 2 s. With one side,
         * front is (20 * 0.9) = 18 s and back is 0.
         */
        private var showDniFrontSuccessStepDuration =
            (OBConfig.videoSelfieDurationInSeconds * 0.1).toInt()
        private var showDniBackSuccessStepDuration =
            (OBConfig.videoSelfieDurationInSeconds * .1).toInt()
        var showDniFrontStepDuration =
            (if (OBConfig.videoSelfieTwoSides) OBConfig.videoSelfieDurationInSeconds * 0.4 else OBConfig.videoSelfieDurationInSeconds.toDouble() * .9).toInt()
        var showDniBackStepDuration =
            if (OBConfig.videoSelfieTwoSides) (OBConfig.videoSelfieDurationInSeconds * 0.4).toInt() else 0

        private var MAX_TIMER_STOP_PROCESS: Long = 48000
        private val INTERVAL_TIMER_STOP_PROCESS: Long = 1000

        /**
         * Step boundaries in seconds, laid end to end. For 20 s with two sides: front 0–8, front
         * success 8–10, back 10–18, back success 18–20. With one side, the back boundaries start
         * at 0.
         */
        private val SEPBLAC_FRONT_1 = SEPBLAC_FRONT_0 + showDniFrontStepDuration
        private val SEPBLAC_FRONT_OK_0 = SEPBLAC_FRONT_1

        private val SEPBLAC_FRONT_OK_1 = SEPBLAC_FRONT_OK_0 + showDniFrontSuccessStepDuration
        private val SEPBLAC_BACK_0 = if (OBConfig.videoSelfieTwoSides) SEPBLAC_FRONT_OK_1 else 0
        private val SEPBLAC_BACK_1 = SEPBLAC_BACK_0 + showDniBackStepDuration
        private val SEPBLAC_BACK_OK_0 = SEPBLAC_BACK_1

        private val SEPBLAC_BACK_OK_1 = SEPBLAC_BACK_OK_0 + showDniBackSuccessStepDuration

        /**
         * The toast lasts 60% of the step, truncated to whole seconds and then converted to
         * milliseconds: a front step of 8 s gives 4 * 1000 = 4000 ms.
         */
        private val bigToastDurationFront =
            (showDniFrontStepDuration.toFloat() * 0.6).toInt() * 1000

        private val bigToastDurationBack = (showDniBackStepDuration * 0.6).toInt() * 1000
    }

    /**
     * Accelerometer listener
     */
    private val accelerometerListener = object : SensorEventListener {
        // Classifies tilt by the z-axis acceleration in m/s²: 4 or more is UP, -4 or less is DOWN,
        // and anything between is RECT.
        override fun onSensorChanged(event: SensorEvent) {
            val state: DeviceState = if (event.values[2] >= 4) {
                DeviceState.UP
            } else if (event.values[2] <= -4) {
                DeviceState.DOWN
            } else {
                DeviceState.RECT
            }
            // Debounce: a new state resets the counter to 0 and each repeat adds one. Example:
            // after RECT, the first UP reading sets 0 and four more reach 1, 2, 3, 4; at 4, which
            // is above 3, UP is applied, provided it differs from globalState and no countdown has
            // started.
            if (state == deviceState) {
                changeStateTicks++
            } else {
                deviceState = state
                changeStateTicks = 0
            }
            if (changeStateTicks > maxTicksToChangeState &&
                globalState != deviceState && !onceCountdown
            ) {
                changeStateTicks = 0
                updateDeviceStateKotlin(deviceState)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }

    override fun sessionStarted() {
        Log.i(TAG, "sessionStartedEvent: ")
    }


    /**
     * Runs on a worker thread started by prepareCamera; Pidroid is set up with prominentFaceOnly
     * enabled and a qthreshold of 1.5.
     */
    internal fun setupNative() {
        Log.e("ObVideo", "setupNative")
        val config = PidroidConfig()
        config.prominentFaceOnly = true
        config.qthreshold = 1.5f
        Pidroid.setup(this, config)

    }

    /**
     * Replaces the preview container with a new CameraFragment. cameraFragment is lateinit, so
     * analyzerBitmap, comparePhoto and the countdown need this method to have run first.
     */
    fun loadCameraFragment() {
        Log.e("ObVideo", "loadCameraFragment")
        cameraFragment = CameraFragment.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            mPreviewContainer!!.id,
            cameraFragment
        )
        transaction.commit()

    }

    /**
     * Called when the camera starts. After 500 ms, if the flow is in preview-selfie mode and
     * manual capture is already active, face transmission is re-enabled on the capturer canvas.
     */
    fun loadCapturerFragment() {
        capturerFragment = CapturerFragment.newInstance(2)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.capturer_fragment,
            capturerFragment
        )
        transaction.commit()
        Handler().postDelayed({
            if (isPreviewSelfie && !ObPreview.previewSelfie) {
                capturerFragment.canvasView?.setStopFaceTransmit(false)
            }
        }, 500)

    }

    override fun onCameraStart() {
        loadCapturerFragment()
    }


    /**
     * Receives each camera frame. The frame is first passed to the registered preview listeners,
     * including the session's canvas capturer. The list must exist, so addCameraPreviewListener
     * has to run before the first frame, or the !! throws. While a manual photo is requested, the
     * frame is stored and analysis starts.
     */
    override fun onPreviewFrame(bitmap: Bitmap, analyzerBoolean: Boolean) {

        for (listener in cameraPreviewListenerList!!) {
            listener.onPreviewFrame(bitmap)
        }
        if (!elevatedDevice) {
            val isElevatedDetected = Ref.BooleanRef()
            isElevatedDetected.element = false

            if (analyzerBoolean) {
                Thread {
                }.start()
            }
        }

        if (isClickBtnCameraPhoto) {
            bottomBarFragment!!.setMode(BottomBarMode.CHECK)
            maskCamera?.visibility = View.GONE
            capturerFragment.canvasView?.setStopFaceTransmit(false)
            listBitmap.add(bitmap)
            analyzerBitmap()
        }

    }

    /**
     * Creates the list on the first registration; duplicates are not filtered.
     */
    fun addCameraPreviewListener(listener: CameraPreviewListener) {
        if (cameraPreviewListenerList == null) {
            cameraPreviewListenerList = ArrayList<CameraPreviewListener>()
        }
        cameraPreviewListenerList!!.add(listener)
    }


    /**
     * Restyles the preview border on the UI thread, stops the camera, then runs the face analyzer
     * on every stored frame. Callbacks may arrive in any order. A shared counter counts successes
     * and failures alike, and comparePhoto runs when the counter equals listBitmap.size. Example:
     * with 3 frames, one failing, one with two faces and one with one face, faces gets 1 entry and
     * comparePhoto runs after the third callback.
     */
    private fun analyzerBitmap() {
        runOnUiThread(Runnable {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) preview_video_view.borderRadius =
                55f else preview_video_view.setBorderRadius(55)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) preview_video_view.borderWidth =
                7f else preview_video_view.setBorderWidth(7)
            // An alpha of 221 out of 255 on white gives a slightly see-through border.
            val intValueAlphaF = 221
            preview_video_view.borderColor = ColorUtils.setAlphaComponent(Color.WHITE, intValueAlphaF)
        })

        cameraFragment.camera2.stop()
        var count = 0
        bottomBarFragment?.setDescription(facialDataObject?.stylesStringsData?.faceOkText)
        if (listBitmap.isNotEmpty()) {
            for (bitmap in listBitmap) {
                task = analyzer!!.asyncAnalyseFrame(MLFrame.fromBitmap(bitmap))
                task!!.addOnSuccessListener(object : OnSuccessListener<List<MLFace>> {
                    override fun onSuccess(faces: List<MLFace>?) {
                        // Only frames with exactly one face are kept; a frame with no faces or
                        // several faces still counts toward completion.
                        if (faces?.size == 1) {
                            this@SelfieVideoActivity.faces[faces[0]] = bitmap
                        }
                        count++
                        if (count == listBitmap.size) {
                            comparePhoto()
                        }
                    }
                })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            count++
                            if (count == listBitmap.size) {
                                comparePhoto()
                            }
                        }
                    })
            }
        } else {
            // With no frames the step fails; onPauseBackGround is set before closing, so the
            // resulting focus loss does not take the interruption path.
            onPauseBackGround = true
            selfiePresenter?.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
            finish()
        }
    }


    /**
     * Sends the stop-recording request first, then picks the stored face with the most open eyes.
     * The first entry in HashMap order is the starting point. Example: A (0.5, 0.6), B (0.7, 0.7),
     * C (0.8, 0.65): B replaces A; C does not, because its right eye is lower; B passes because
     * both values exceed 0.4. Lower eye openness or an empty map ends with NOT_FACE_DETECTOR.
     */
    fun comparePhoto() {
        stopRecButtonPressed()
        alreadyFinish = true
        cameraFragment.camera2.stop()
        if (faces.isNotEmpty()) {
            var count = 0
            var previousFace: MLFace? = null
            var previousBitmap: Bitmap? = null
            // Keep the capture with both eyes most open; accept it only if both exceed 0.4
            for ((face, value) in faces) {
                val bestFace = face
                count++
                if (previousBitmap == null && previousFace == null) {
                    previousFace = bestFace
                    previousBitmap = value
                }
                // The comparison is strict on both eyes: a tie, or a better value for only one
                // eye, keeps the current best.
                if (bestFace.opennessOfLeftEye() > previousFace!!.opennessOfLeftEye() && bestFace.opennessOfRightEye() > previousFace.opennessOfRightEye()) {
                    previousFace = bestFace
                    previousBitmap = value
                }
                if (count == faces.size) {
                    // The 0.4 limit applies only to the chosen face, once every entry has been
                    // compared.
                    if (previousFace!!.opennessOfLeftEye() > 0.4 && previousFace.opennessOfRightEye() > 0.4) {
                        onSuccessFaceDetection(previousBitmap)
                    } else {
                        onPauseBackGround = true
                        selfiePresenter?.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
                        finish()
                    }
                }
            }
        } else {
            onPauseBackGround = true
            selfiePresenter?.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
            finish()
        }
    }


    /**
     * Runs on the worker thread started by prepareCamera.
     */
    private fun initCameraStartOpenVidu() {
        joinButtonPressed()
    }

    /**
     * Sends the join request for the recording step; JoinButtonPressedListener, created with this
     * activity, handles the reply.
     */
    fun joinButtonPressed() {
        val serviceController = ServiceController()
        serviceController.getRecodingStepJoin(
            requestQueue,
            JoinButtonPressedListener(this)
        )

    }


    /**
     * Creates the session, starts the local participant's camera and registers its canvas capturer
     * as a preview listener, so frames from onPreviewFrame feed the published stream; the
     * WebSocket opens last, after the session exists.
     */
    internal fun connectAndPublish(token: String, sessionId: String) {
        session =
            SessionSelfie(sessionId, token, this)
        val localParticipantSelfie = LocalParticipantSelfie(
            session!!,
            applicationContext
        )
        localParticipantSelfie.startCamera()
        val canvasCapturer = localParticipantSelfie.canvasCapturer
        addCameraPreviewListener(canvasCapturer)
        startWebSocket()
    }

    /**
     * The WebSocket task runs asynchronously and is attached to the session; 2000 ms later the
     * start-recording request is sent.
     */
    private fun startWebSocket() {
        val customWebSocket =
            CustomWebSocketSelfie(
                session,
                "https://onboarding.example:4443",
                this,
                this
            )
        customWebSocket.execute()
        session!!.setWebSocket(customWebSocket)

        Handler().postDelayed({
            startRecButtonPressed()

        }, 2000)

    }

    private fun initViews() {
        runOnUiThread(Runnable {
        })
    }

    /**
     * Sends the start-recording request; StartRecButtonPressedListener handles the reply.
     */
    fun startRecButtonPressed() {
        val serviceController = ServiceController()
        serviceController.getRecodingStepStart(
            requestQueue,
            StartRecButtonPressedListener(this)
        )
    }

    /**
     * Sends the stop-recording request; comparePhoto calls it before choosing the best frame.
     */
    fun stopRecButtonPressed() {
        val serviceController = ServiceController()
        serviceController.getRecodingStepStop(
            requestQueue,
            StopRecButtonPressedListener(this)
        )
    }


    /**
     * Leaves the session through the backend. On success, the step finishes and the session is
     * left. On a connection failure, response codes 200, 404 or 506, or an already finished
     * service, still count as finished. Exceptions are only logged.
     */
    fun leaveButtonPressed(num: Int) {
        Log.e("ObVideo", "leaveButtonPressed(): " + num)

        val serviceController = ServiceController()
        serviceController.getLeave(transactionData, object : ServiceControllerListener.ListenerLeave {
            override fun onListenerLeaveSuccess(response: String) {
                Log.e("ObVideo", "leaveButtonPressed onListenerLeaveSuccess: " + response)
                finishService()
                session!!.leaveSession()
            }

            @Throws(IOException::class)
            override fun onListenerLeaveConnectionFailure(error: HttpURLConnection) {
                Log.e("ObVideo", "leaveButtonPressed onListenerLeaveConnectionFailure: " + error)
                if (error.responseCode == 200 || error.responseCode == 404 || error.responseCode == 506 || isFinish) {
                    finishService()
                }
            }

            override fun onListenerLeaveExceptionFailure(error: java.lang.Exception) {
                Log.e("ObVideo", "leaveButtonPressed onListenerLeaveExceptionFailure: " + error)
            }
        })
    }


    /**
     * Reports the video selfie as uploaded and the step as successful, stops the Volley request
     * queue and removes the pending stop runnable; errors during this cleanup are only logged.
     */
    fun finishService() {
        ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_SELFIE_UPLOADED)

        ObCore.workflowListener?.onStepFinish(true, ObStep.ObStepType.VIDEO_SELFIE, null)

        isFinish = true
        Log.e("ObVideo", "finishService: " + isFinish)
        try {
            requestQueue.stop()
            if (handlerStopService != null && myRunnableStopService != null) {
                handlerStopService!!.removeCallbacks(myRunnableStopService!!)
            }
        } catch (e: Exception) {
            dobLog?.error(TAG, e.toString())
        }
    }

    /**
     * Ends the video step with an error. A num of 4 skips the failed-step report, and a force
     * leave is sent first if the service had started. The error code is LOW_VIDEO_BPS, or
     * FACE_SCAN_INTERRUPTED when isServiceForceLeave is set. onPauseBackGround is set, so the
     * focus loss on closing does not log the interruption a second time.
     */
    fun stopProcess(
        isServiceForceLeave: Boolean,
        num: Int
    ) {
        ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_ERROR)
        Log.e("ObVideo", "stopProcess isServiceForceLeave: " + isServiceForceLeave)
        Log.e("ObVideo", "stopProcess num: " + num)
        if (num != 4) {
            ObCore.workflowListener?.onStepFinish(false,
                ObStep.ObStepType.VIDEO_SELFIE,
                "there was an unexpected error")
        }
        requestQueue.stop()
        if (isServiceStart) {
            forceLeave(0)
        }

        if (handlerStopService != null && myRunnableStopService != null) {
            handlerStopService!!.removeCallbacks(myRunnableStopService!!)
        }
        onPauseBackGround = true
        detectionTimer?.cancel()
        keepAliveTimer?.cancel()

        if (selfiePresenter != null) {

            if (!isServiceForceLeave) {
                selfiePresenter?.error(ObErrorCode.LOW_VIDEO_BPS.value(), null)
            } else {
                selfiePresenter?.error(ObErrorCode.FACE_SCAN_INTERRUPTED.value(), null)
            }

            selfiePresenter?.releaseCamera()
            selfiePresenter?.finished()
            ObCore.obBAM?.addEvent(ObEvents.FLOW_INTERRUPTION)

        }
        super.finish()

    }

    /**
     * Sends the force-leave request; every outcome is only logged.
     */
    fun forceLeave(num: Int) {
        Log.e("ObVideo", "foceleave: " + num)
        val serviceController = ServiceController()
        serviceController.getForzeLeave(transactionData, object : ServiceControllerListener.ListenerLeave {
            override fun onListenerLeaveSuccess(response: String) {
                Log.e("ObVideo", "forceleave onListenerLeaveSuccess: " + response)
            }

            @Throws(IOException::class)
            override fun onListenerLeaveConnectionFailure(error: HttpURLConnection) {
                Log.e("ObVideo", "forceleave onListenerLeaveConnectionFailure: " + error)
            }

            override fun onListenerLeaveExceptionFailure(error: java.lang.Exception) {
                Log.e("ObVideo", "forceleave onListenerLeaveExceptionFailure: " + error)
            }
        })
    }

    /**
     * When the session disconnects, the timers are cancelled and the camera released on the UI
     * thread.
     */
    fun onDisconnect() {
        runOnUiThread {
            detectionTimer?.cancel()
            keepAliveTimer?.cancel()
            selfiePresenter?.releaseCamera()
        }
    }

    fun onStartRec() {}


    /**
     * The WebSocket lifecycle callbacks from here on only log; connection errors and disconnects
     * change no state in this class.
     */
    override fun onStateChanged(websocket: WebSocket, newState: WebSocketState?) {
        Log.d("ObVideo", "onStateChanged websocket: ")
    }

    override fun onConnectError(websocket: WebSocket?, cause: WebSocketException?) {
        Log.d("ObVideo", "onConnectError")
    }

    override fun onDisconnected(
        websocket: WebSocket?,
        serverCloseFrame: WebSocketFrame,
        clientCloseFrame: WebSocketFrame,
        closedByServer: Boolean
    ) {
        Log.d("ObVideo", "onDisconnected")
    }


    override fun onSendingFrame(websocket: WebSocket?, frame: WebSocketFrame?) {}
    override fun onFrameSent(websocket: WebSocket?, frame: WebSocketFrame?) {}

    override fun onFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
    }

    override fun onContinuationFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.d("ObVideo", "onContinuationFrame")
    }

    override fun onTextFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
    }

    override fun onBinaryFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.d("ObVideo", "onBinaryFrame")
    }

    override fun onCloseFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.d("ObVideo", "onCloseFrame")
    }

    override fun onPingFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.d("ObVideo", "onPingFrame")
    }

    override fun onPongFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.d("ObVideo", "onPongFrame")
    }

    override fun onTextMessage(websocket: WebSocket?, data: ByteArray?) {
        Log.d("ObVideo", "onTextMessage")
    }

    override fun onBinaryMessage(websocket: WebSocket?, binary: ByteArray?) {
        Log.d("ObVideo", "onBinaryMessage")
    }

    override fun onFrameUnsent(websocket: WebSocket?, frame: WebSocketFrame?) {
        Log.d("ObVideo", "onFrameUnsent")
    }

    override fun onThreadCreated(
        websocket: WebSocket?,
        threadType: ThreadType?,
        thread: Thread?
    ) {
    }

    override fun onThreadStarted(
        websocket: WebSocket?,
        threadType: ThreadType?,
        thread: Thread?
    ) {
        Log.d("ObVideo", "onThreadStarted")
    }

    override fun onThreadStopping(
        websocket: WebSocket?,
        threadType: ThreadType?,
        thread: Thread?
    ) {
        Log.d("ObVideo", "onThreadStopping")
    }

    override fun onError(websocket: WebSocket?, cause: WebSocketException?) {
        Log.d("ObVideo", "onError")
    }

    override fun onFrameError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        frame: WebSocketFrame?
    ) {
        Log.d("ObVideo", "onFrameError")
    }

    override fun onMessageError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        frames: MutableList<WebSocketFrame>?
    ) {
        Log.d("ObVideo", "onMessageError")
    }

    override fun onMessageDecompressionError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        compressed: ByteArray?
    ) {
        Log.d("ObVideo", "onMessageDecompressionError")
    }

    override fun onTextMessageError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        data: ByteArray?
    ) {
        Log.d("ObVideo", "onTextMessageError")
    }

    override fun onSendError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        frame: WebSocketFrame?
    ) {
        Log.d("ObVideo", "onSendError")
    }

    override fun onUnexpectedError(websocket: WebSocket?, cause: WebSocketException?) {
        Log.d("ObVideo", "onUnexpectedError")
    }

    override fun handleCallbackError(websocket: WebSocket?, cause: Throwable?) {
        Log.d("ObVideo", "handleCallbackError")
    }

    override fun onSendingHandshake(
        websocket: WebSocket?,
        requestLine: String?,
        headers: MutableList<Array<String>>?
    ) {
        Log.d("ObVideo", "onSendingHandshake")
    }

    override fun onProgressUpdate(vararg progress: Void?) {
        Log.d("ObVideo", "onProgressUpdate")
    }

    /**
     * Stores the WebSocket so that iceCandidateEvent can reach its session.
     */
    override fun setWebSocket(webSocket: CustomWebSocketSelfie?) {
        Log.d("ObVideo", "setWebSocket webSocket: " + webSocket)
        this.webSocket = webSocket
    }

    /**
     * Builds an ICE candidate from the server message. Only candidates sent for the local
     * participant are handled; for any other sender, participant is null and the !! throws.
     * setWebSocket must have been called beforehand.
     */
    @Throws(JSONException::class)
    override fun iceCandidateEvent(params: JSONObject?) {
        Log.d("ObVideo", "iceCandidateEvent params: " + params)
        val sdpMid = params!!.getString("sdpMid")
        val sdpLineIndex = params.getInt("sdpMLineIndex")
        val sdp = params.getString("candidate")
        val candidate = IceCandidate(sdpMid, sdpLineIndex, sdp)

        val senderConnectionId = params.getString("senderConnectionId")
        val participant: ParticipantSelfie? =
            if (webSocket!!.getSession().localParticipant.connectionId == senderConnectionId) {
                webSocket!!.getSession().localParticipant
            } else {
                null
            }

        val localPeer = participant!!.peerConnection
        // On a closed connection the candidate is dropped with a log. Candidates are applied at
        // once only in STABLE state with a remote description set; in every other state they wait
        // in iceCandidateList.
        when (localPeer.signalingState()) {
            PeerConnection.SignalingState.CLOSED -> {
                Log.e("saveIceCandidate error", "PeerConnection object is closed")
            }
            PeerConnection.SignalingState.STABLE ->          // Queue the candidate until the remote description is set
                if (localPeer.remoteDescription != null) {
                    participant.peerConnection.addIceCandidate(candidate)
                } else {
                    participant.iceCandidateList.add(candidate)
                }
            else -> {
                participant.iceCandidateList.add(candidate)
            }
        }

    }

    /**
     * The session event callbacks below only log and change no state.
     */
    override fun participantJoinedEvent(params: JSONObject?) {
        Log.d("ObVideo", "participantJoinedEvent")
    }

    override fun participantPublishedEvent(params: JSONObject?) {
        Log.d("ObVideo", "participantPublishedEvent")
    }

    override fun participantLeftEvent(params: JSONObject?) {
        Log.d("ObVideo", "participantLeftEvent")
    }

    override fun recordingStartedEvent(params: JSONObject?) {
        Log.d("ObVideo", "recordingStartedEvent")
    }

    override fun recordingStoppedEvent(params: JSONObject?) {
        Log.d("ObVideo", "recordingStoppedEvent")
    }

    override fun sendMessageEvent(params: JSONObject?) {
        Log.d("ObVideo", "sendMessageEvent")
    }

    override fun streamPropertyChanged(params: JSONObject?) {
        Log.d("ObVideo", "streamPropertyChanged")
    }

    override fun filterEventDispatched(params: JSONObject?) {
        Log.d("ObVideo", "filterEventDispatched")
    }

    override fun mediaError(params: JSONObject?) {
        Log.d("ObVideo", "mediaError")
    }

    override fun undefined(method: String?, params: JSONObject?) {
        Log.d("ObVideo", "undefined")
    }

    override fun onCapturerFinish() {
    }


}
