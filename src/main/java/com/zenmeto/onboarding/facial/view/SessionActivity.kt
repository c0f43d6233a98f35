/*
 * Runs the selfie step of onboarding. It asks for camera and then audio permission, shows a camera
 * preview under an ellipse mask, and either waits for a face on a 30-tick timer or falls back to a
 * manual shutter button. Once the OpenVidu session starts recording, each preview frame goes to
 * the registered preview listeners and may be analysed; captured bitmaps pass through the ML Kit
 * face analyzer and comparePhoto keeps the face with both eyes most open. The chosen bitmap is
 * either returned to the presenter or sent as evidence. Meanwhile an accelerometer listener turns
 * stable tilt readings into on-screen guidance.
 */
package com.zenmeto.onboarding.facial.view

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.huawei.hmf.tasks.OnFailureListener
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
import com.zenmeto.onboarding.commons.entity.ObStatusChanged
import com.zenmeto.onboarding.commons.entity.ObStatusInfo
import com.zenmeto.onboarding.commons.entity.ViewUtils
import com.zenmeto.onboarding.commons.entity.step.ObStep.ObStepType
import com.zenmeto.onboarding.commons.entity.step.facial.ObFaceDetectorStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObFaceDetectorStep.FacialDataObject
import com.zenmeto.onboarding.commons.entity.workflow.OBEventsDelegate
import com.zenmeto.onboarding.commons.presenter.ObTimerTask
import com.zenmeto.sdk.customviews.ObSnackbar
import com.zenmeto.onboarding.commons.view.fragments.BottomBarFragment
import com.zenmeto.onboarding.commons.view.fragments.HelpFragment
import com.zenmeto.onboarding.facial.entity.DeviceState
import com.zenmeto.onboarding.facial.entity.FaceState
import com.zenmeto.onboarding.facial.presenter.SessionPresenter
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer.VoiceStep
import com.zenmeto.onboarding.webrtc.openvidu.LocalParticipant
import com.zenmeto.onboarding.webrtc.openvidu.Participant
import com.zenmeto.onboarding.webrtc.openvidu.Session
import com.zenmeto.onboarding.webrtc.websocket.CustomListenerActions
import com.zenmeto.onboarding.webrtc.websocket.CustomWebSocketSelfie as CustomWebSocket
import com.zenmeto.onboarding.webrtc.websocket.EventManager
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

import java.io.File
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer

import kotlin.jvm.internal.Ref

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer

/**
 * Acts as the single receiver for camera, capturer, WebSocket, help, bottom bar and timer
 * callbacks. Its fields are read and written from the UI thread, the countdown thread,
 * frame-analysis threads and ML Kit listeners.
 */
class SessionActivity : ObBaseActivity(), CustomListenerActions, EventManager, Camera.View,
    Capturer.View, View.OnClickListener, BottomBarFragment.OnCameraButtonClickListener,
    ObTimerTask.TimerTaskListener, HelpFragment.OnVisibleListener, OpenViduScreen, ManualSelfieScreen {
    private val TAG = "SessionActivity"
    /**
     * Last code passed to evaluateAction; -1 until the first call. onTick compares against it so
     * WAITING_FACE is applied once rather than on every tick.
     */
    private var lastAction = -1
    /**
     * Most recent tilt reading from the accelerometer; a new value resets changeStateTicks, and a
     * repeated value counts towards a reported change.
     */
    private var deviceState: DeviceState? = null
    /**
     * Tilt whose UI has already been applied; updateDeviceStateKotlin acts only when a reported
     * state differs from it.
     */
    private var globalState: DeviceState? = null
    /**
     * Set to true by infoManualSelfie when the manual flow is prepared.
     */
    internal var isDetected = false
    private val obStatusChanged: ObStatusChanged = ObCore.obStatusChanged
    private var obTimerTask: ObTimerTask? = null
    private var detectionTimer: Timer? = null
    private var mPreviewContainer // Container that hosts the camera preview fragment.
            : FrameLayout? = null
    private var mGraphicOverlay: GraphicOverlay? = null // Overlay drawn on top of the camera preview.
    private var maskCamera // Ellipse layout to simulate mask camera
            : CircleOverlayView? = null
    /**
     * Loop condition of the countdown thread in startCountDown; any applied tilt change sets it
     * false, which ends the countdown early.
     */
    internal var startCountDown = true
    /**
     * Set when a countdown starts; from then on the accelerometer listener no longer reports tilt
     * changes.
     */
    internal var onceCountdown = false
    private var stateSnackbar: ObSnackbar? = null
    /**
     * Read from resources in setupView and used as the mask stroke colour when evaluateAction
     * receives FACE_OK.
     */
    private var greenSuccessColor = 0
    /**
     * Frames waiting for face analysis; analyzerBitmap starts one analysis per element and waits
     * until the number of finished analyses equals its size.
     */
    val listBitmap = ArrayList<Bitmap>()
    private var tvCountdown: TextView? = null
    /**
     * Set once image selection starts; onWindowFocusChanged then skips its teardown, so focus loss
     * during analysis does not finish the activity.
     */
    private var alreadyFinish = false
    /**
     * True while preparePermissions is requesting the camera, so the focus loss caused by the
     * permission dialog does not trigger the teardown in onWindowFocusChanged.
     */
    private var requestPermissions = false
    // Set when the user presses the camera button in manual mode.
    internal var isClickBtnCameraPhoto = false
    /**
     * True after infoManualSelfie has set up manual mode; onCameraButtonClick uses it to choose
     * between taking a photo and ending the step with NOT_FACE_DETECTOR.
     */
    private var isDetecterPhoto = false
    private var obStepType: ObStepType? = null
    /**
     * Each detected face mapped to the bitmap it came from; comparePhoto picks the result from it.
     * HashMap iteration order is unspecified.
     */
    internal val faces = HashMap<MLFace, Bitmap>()
    private var tokenAuthDob: String? = null
    var localVideoView: SurfaceViewRenderer? = null
    var main_participant: TextView? = null
    var peer_container: FrameLayout? = null
    /**
     * JSON body for the leave and force-leave requests, built once at construction from
     * ObCore.userId, ObCore.tokenAuth and OBConfig.bearer, so later changes to those values are
     * not reflected.
     */
    val transactionData = "{\"uid\":\"" + ObCore.userId + "\", \"token\": \"" + ObCore.tokenAuth + "\", \"bearerToken\": \"" + OBConfig.bearer + "\"}"
    override var isErrorJoin = false
    /**
     * Makes sure sendEvidence runs at most once, even if onSuccessFaceDetection is reached again.
     */
    private var isEvidence = false
    var picPath: String? = null
    /**
     * Chooses what happens to the selected image: false returns it as the step result, true
     * uploads it through sendEvidence.
     */
    private var interactWithSaas = false
    override var countStartRec = 0
    private var session: Session? = null
    private var webSocket: CustomWebSocket? = null
    private var allPermissionsGranted = false
    internal var faceState: FaceState? = null
    /**
     * True while the device is held up or down; onPreviewFrame then starts no analysis threads.
     */
    override var elevatedDevice = false
    private var sensorManager: SensorManager? = null
    private var accelerometerSensor: Sensor? = null
    private var accelerometerPresent = false
    private var uid: String? = null
    var stop = true
    /**
     * Set by the countdown thread when it hands the collected frames to analyzerBitmap.
     */
    internal var onStopImage = false
    override var isServiceStart = false
    /**
     * Set by onRecordingStarted; until then onPreviewFrame only forwards frames to the preview
     * listeners.
     */
    var isStarCameraServiceOpenvidu = false
    override lateinit var capturerFragment: CapturerFragment
    lateinit var cameraFragment: CameraFragment
    /**
     * Set when audio permission is granted through onRequestRecordAudio, so
     * requestRecordAudioPermission does not repeat the view and camera setup a second time.
     */
    var initVideoPermissions = false
    /**
     * Cleared when the camera permission is denied; the audio permission paths read it to choose
     * between finishing with an error and continuing.
     */
    var isPermissionCameraEnable = true
    var isPermissionAudioEnable = true
    private var onExpiredTimeout = false
    /**
     * Set when the countdown starts; updateDeviceStateKotlin ignores tilt changes from then on.
     */
    private var onPauseImage = false
    private var viewUtils: ViewUtils? = null
    lateinit var requestQueue: RequestQueue
    /**
     * Set whenever the step ends with an error or the teardown runs, so onWindowFocusChanged does
     * not run its cleanup a second time.
     */
    private var onPauseBackGround = false
    // Huawei ML Kit face analyzer
    private var task: Task<List<MLFace>>? = null
    /**
     * Built once in onCreate and reused for every analysed bitmap in analyzerBitmap.
     */
    internal var analyzer: MLFaceAnalyzer? = null
    private var localParticipant: LocalParticipant? = null
    /**
     * Once true, showGuide no longer brings the mask back.
     */
    private var imageCaptured = false
    /**
     * Created on the first addCameraPreviewListener call; while it is null, onPreviewFrame
     * forwards frames to nobody.
     */
    private var cameraPreviewListenerList: ArrayList<CameraPreviewListener>? = null
    internal var bottomBarFragment: BottomBarFragment? = null
    private var helpFragment: HelpFragment? = null
    private var iconHelpBarContent: FrameLayout? = null
    private var toastOverlay: View? = null
    private var toastOverlayText: TextView? = null
    internal var facialDataObject: FacialDataObject? = null
    internal var selfiePresenter: SessionPresenter? = null
    /**
     * Read from the IS_PREVIEW_SELFIE extra, false by default. False runs the automatic flow with
     * detection timers; true goes straight to the manual flow.
     */
    private var isPreviewSelfie = false

    companion object {
        /**
         * Intent extra keys that callers use to pass the step data and the preview-selfie flag.
         */
        const val FACIAL_DATA_OBJECT: String = "facial_data_object"
        const val IS_PREVIEW_SELFIE: String = "is_preview_selfie"
        /**
         * Action codes understood by evaluateAction; any other value only updates lastAction.
         */
        private const val WAITING_FACE = 1
        private const val FACE_OK = 2
        /**
         * A tilt is reported only after the same reading has repeated more than this many times in
         * a row.
         */
        private const val maxTicksToChangeState = 3
        /**
         * Lives in the companion object, so the count is shared by every instance of the activity;
         * its initial value of 5 is already above the limit, but no change is reported while
         * deviceState equals globalState.
         */
        private var changeStateTicks = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_guiomar)
        localVideoView = findViewById(R.id.local_gl_surface_view)
        main_participant = findViewById(R.id.main_participant)
        peer_container = findViewById(R.id.peer_container)
        requestQueue = Volley.newRequestQueue(this)
        mGraphicOverlay = findViewById<View>(R.id.face_overlay) as GraphicOverlay
        // The step data comes from the FACIAL_DATA_OBJECT extra; the presenter below and the bar
        // texts in setupView depend on it.
        val extras = intent.extras
        facialDataObject = (if (extras != null) {
            extras[FACIAL_DATA_OBJECT]
        } else {
            null
        }) as FacialDataObject
        isPreviewSelfie = this.intent.getBooleanExtra(IS_PREVIEW_SELFIE, false)
        this.mPreviewContainer = findViewById<FrameLayout>(R.id.camera_fragment_session)
        this.obStepType = if (facialDataObject != null) {
            ObStepType.getFromValue(facialDataObject!!.stepTypeValue)
        } else {
            null
        }
        // The presenter needs the preview container's context and the overlay, so the views must
        // be looked up before this point.
        selfiePresenter = SessionPresenter(
            facialDataObject!!,
            this,
            mPreviewContainer!!.context, mGraphicOverlay!!
        )
        ObCore.obBAM?.start(ObScreen.FACE_CAPTURE)
        // Example: an interactWithSaas byte of 0 makes the image go back as the step result; any
        // other value, or missing step data, sends it as evidence.
        interactWithSaas = facialDataObject == null || facialDataObject!!.interactWithSaas != 0.toByte()
        picPath = """${this.cacheDir}/selfie.jpg"""
        // Both tilt states start as RECT, so no tilt UI is shown until a different stable reading
        // arrives.
        faceState = FaceState.NO_DETECTION
        deviceState = DeviceState.RECT
        globalState = DeviceState.RECT
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // Only the first accelerometer in the list is used; with none, tilt tracking stays off for
        // the whole session.
        val sensorList: List<Sensor>? = sensorManager?.getSensorList(Sensor.TYPE_ACCELEROMETER)
        if (sensorList != null && sensorList.size > 0) {
            accelerometerPresent = true
            accelerometerSensor = sensorList[0]
        } else {
            accelerometerPresent = false
        }
        // Tells the status listener that this step type has started, before any permission or
        // camera work.
        obStatusChanged.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.START))
        // Analyzer options are fixed here; pose estimation stays enabled.
        val setting = MLFaceAnalyzerSetting.Factory()
            .setPerformanceType(2)
            .setFeatureType(1)
            .setKeyPointType(1)
            .setShapeType(2)
            .setPoseDisabled(false).create()
        analyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer(setting)
    }

    override fun onResume() {
        super.onResume()
        // The mask is looked up again on every resume and reset to the default mask colour.
        maskCamera = findViewById(R.id.maskCamera)
        if (maskCamera != null) {
            maskCamera?.setColorStoke(R.attr.colorMask, true)
        }
        // Runs the permission chain on the first resume; once everything is granted, later resumes
        // only rebuild the views.
        if (!allPermissionsGranted) {
            requestCameraPermission()
        } else {
            setupView()
        }
        // Registration here is paired with unregistering in onStop.
        if (accelerometerPresent) {
            if (sensorManager != null) {
                sensorManager?.registerListener(
                    accelerometerListener,
                    accelerometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
            }
        }
        // The voice prompt follows ObPreview.previewSelfie, which dialogInfoManualSelfie clears;
        // after the switch to manual, a resume plays the manual prompt.
        if (ObPreview.previewSelfie) {
            if (selfiePresenter != null) {
                selfiePresenter!!.speechVoice(VoiceStep.SELFIE)
            }
        } else {
            if (selfiePresenter != null) {
                selfiePresenter!!.speechVoice(VoiceStep.SELFIE_MANUAL)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Focus loss counts as leaving the step only once permissions are granted, and only if no
        // teardown, timeout, selection or permission request is already in progress.
        if (!hasFocus && allPermissionsGranted && !onPauseBackGround && !onExpiredTimeout
            && !alreadyFinish && !requestPermissions
        ) {
            /* DESTROY AND CANCEL ALL */
            onPauseBackGround = true
            if (detectionTimer != null) {
                detectionTimer?.cancel()
            }
            if (selfiePresenter != null) {
                selfiePresenter!!.releaseCamera()
            }
            if (selfiePresenter != null) {
                selfiePresenter!!.finished()
            }
            /* ACTION AFTER RELEASE ALL */
            if (!processCompleted()) {
                ObCore.obBAM?.addEvent(ObEvents.FLOW_INTERRUPTION)
                this.finish()
            }
        }
        super.onWindowFocusChanged(hasFocus)
    }

    private fun preparePermissions() {
        // While set, the permission dialog's focus loss is ignored; prepareCamera clears it once
        // the camera permission is held.
        requestPermissions = true
        prepareCamera()
    }

    private fun prepareCamera() {
        // Camera comes first; audio is asked only after the camera permission is present.
        if (hasCameraPermission()) {
            requestPermissions = false
            requestRecordAudioPermission()
        } else {
            super.requestCamera()
        }
    }

    /*
   Method to start the video source.
* */
    private fun startCameraSource() {
        // The presenter starts the camera before either the automatic or the manual flow is
        // chosen.
        if (selfiePresenter != null) {
            selfiePresenter!!.startCamera()
        }
        // Automatic mode starts the timed wait. Manual mode shows the info dialog only while
        // ObPreview.previewSelfie is still set, otherwise it sets up the manual controls directly.
        if (!isPreviewSelfie) {// AUTO - Regular flow
            ObCore.OBEventsDelegateListener?.currentEvent(
                OBEventsDelegate.CurrentEvent.SELFIE_OPEN_AUTO
            )
            startDetectionTimers()
        } else {
            if (ObPreview.previewSelfie) {// MANUAL
                dialogInfoManualSelfie()
            } else {// MANUAL
                infoManualSelfie()
            }
        }
    }

    /*
    Method to start the AUTO detection face mode, ticking every second (see ObTimerTask).
    * */
    private fun startDetectionTimers() {
        // A new Timer is created each time because a cancelled Timer cannot schedule again. Ticks
        // and expiry come back through onTick and onExpired; onStop and focus loss cancel the
        // timer.
        detectionTimer = Timer()
        obTimerTask = ObTimerTask(30, this)
        if (detectionTimer != null) {
            detectionTimer!!.schedule(obTimerTask!!, 0, 1000)
        }
    }

    /*
    * Clears the countdown text.
   */
    private fun hideCountDownTimerFace() {
        if (tvCountdown != null) {
            tvCountdown?.text = ""
        }
    }

    /*
   * Init the views (Title, Bottom Tool).
   */
    private fun setupView() {
        // Can run more than once (on resume and from the permission paths); each run replaces the
        // bottom bar fragment.
        viewUtils = ViewUtils(this)
        viewUtils!!.showView(findViewById<View?>(R.id.icon_info_bar_container))
        if (viewUtils != null) {
            viewUtils!!.showView(findViewById<View?>(R.id.icon_help_bar_container))
        }
        greenSuccessColor = resources.getColor(R.color.green_success)
        val icon = findViewById<ImageView>(R.id.icon_info_bar)
        // The icon resource is resolved from a theme attribute; getResourceId falls back to 0 when
        // the attribute is not set.
        icon.setImageResource(
            this@SessionActivity.theme.obtainStyledAttributes(
                R.style.AppTheme_Onboarding,
                intArrayOf(ObStyles.logo.iconSelfieImageAttr)
            ).getResourceId(0, 0)
        )
        val tittleTextView = findViewById<View>(R.id.bar_title) as TextView
        tittleTextView.text = facialDataObject?.stylesStringsData?.title
        iconHelpBarContent = findViewById(R.id.icon_help_bar_container)
        if (iconHelpBarContent != null) {
            iconHelpBarContent?.setOnClickListener(this)
        }
        toastOverlay = findViewById(R.id.toast_overlay)
        toastOverlayText = findViewById(R.id.tv_toast_overlay)
        if (toastOverlayText != null) {
            toastOverlayText?.setBackgroundColor(
                resources.getColor(ObStyles.bigToast.message.messageBackgroundColor)
            )
        }
        if (toastOverlayText != null) {
            toastOverlayText?.setTextColor(
                resources.getColor(ObStyles.bigToast.message.messageTextColor)
            )
        }
        if (toastOverlayText != null) {
            toastOverlayText?.setText(OBStrings.view.selfieVideo.infoLabel.turnDocumentSide.text)
        }
        tvCountdown = findViewById(R.id.tvCountdown)
        // Requires stylesStringsData and its bottomBarItemText to be present in the step data.
        loadBottomBarFragment(
            BottomBarMode.SELFIE,
            BottomBarItem(
                R.drawable.ic_user,
                facialDataObject?.stylesStringsData?.bottomBarItemText!!
            )
        )
    }

    /*
   * Load the HelpFragment (help button, top right of the screen).
   */
    private fun loadHelpFragment(stepType: ObStepType) {
        // onClick shows helpFragment only if it has been created here.
        helpFragment = HelpFragment.newInstance(stepType)
        helpFragment?.let {
            loadFragment(
                it,
                R.id.fl_help
            )
        }
    }

    /*
     * Set the Bottom Tool View with the given mode and item.
     *
     * @param mode
     * @param item the Data to Update
     */
    private fun loadBottomBarFragment(mode: BottomBarMode?, item: BottomBarItem?) {
        // Replaces any earlier bottom bar; the field is reassigned so later setMode calls reach
        // the new fragment.
        bottomBarFragment = BottomBarFragment.newInstance(mode, item)
        bottomBarFragment?.let {
            loadFragment(
                it,
                R.id.fl_bottom_bar
            )
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.icon_help_bar_container) {
            // The click is logged to analytics before the help fragment is shown.
            ObCore.obBAM?.addEvent(ObEvents.BUTTON_CLICK, ObBamButton.OPEN_HELP_BUTTON.type())
            helpFragment?.show()
        }
    }

    override fun onCameraButtonClick() {
        // In manual mode the press is used once: isDetecterPhoto is cleared, and the flag makes
        // onPreviewFrame capture the next frame received while recording. Outside manual mode the
        // press ends the step with NOT_FACE_DETECTOR.
        if (selfiePresenter != null && isDetecterPhoto) {
            isDetecterPhoto = false
            isClickBtnCameraPhoto = true
        } else {
            onPauseBackGround = true
            if (selfiePresenter != null) {
                selfiePresenter!!.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
            }
            this.finish()
        }
    }

    private fun requestCameraPermission() {
        // Same order as prepareCamera, but without the requestPermissions flag.
        if (hasCameraPermission()) {
            requestRecordAudioPermission()
        } else {
            super.requestCamera()
        }
    }

    override fun onRequestCamera(resultCode: Int) {
        // A denial only records the flag here; requestRecordAudioPermission and
        // onRequestRecordAudio report it later.
        if (resultCode == RESULT_OK) {
            requestRecordAudioPermission()
        } else {
            isPermissionCameraEnable = false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty permissions array, as for a cancelled request, is ignored entirely.
        if (permissions.size > 0) {
            // Code 1001 is handled as the camera result: a denial is recorded, and the chain moves
            // on to audio either way.
            if (requestCode == 1001) {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    isPermissionCameraEnable = false
                }
                requestRecordAudioPermission()
            } else if (requestCode == 1002) {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    isPermissionAudioEnable = false
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } else {
                // Other codes reach the base class only while both camera and audio are still
                // allowed.
                if (isPermissionCameraEnable && isPermissionAudioEnable) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                }
            }
        }
    }

    private fun requestRecordAudioPermission() {
        // With audio already held, a denied camera ends the step with CAMERA_PERMISSION_REJECTED;
        // otherwise the full setup runs unless onRequestRecordAudio has already done it.
        if (hasRecordAudioPermission()) {
            if (!isPermissionCameraEnable) {
                ObCore.obBAM?.addEvent(
                    ObEvents.REJECT_PERMISSIONS,
                    "El usuario ha rechazado los permisos de audio"
                )
                if (selfiePresenter != null) {
                    selfiePresenter!!.error(ObErrorCode.CAMERA_PERMISSION_REJECTED.value(), null)
                }
                super.finish()
            } else {
                if (!initVideoPermissions) {
                    // Order matters: views first, then Pidroid, then the camera fragment, and
                    // finally the automatic or manual flow.
                    allPermissionsGranted = true
                    setupView()
                    setupNative()
                    loadCameraFragment()
                    startCameraSource()
                }
            }
        } else {
            super.requestRecordAudio()
        }
    }

    override fun onRequestRecordAudio(resultCode: Int) {
        // A grant only counts if the camera was allowed too. initVideoPermissions stops
        // requestRecordAudioPermission from repeating this setup.
        if (resultCode == RESULT_OK && isPermissionCameraEnable) {
            allPermissionsGranted = true
            initVideoPermissions = true
            setupView()
            setupNative()
            loadCameraFragment()
            startCameraSource()
        } else {
            ObCore.obBAM?.addEvent(
                ObEvents.REJECT_PERMISSIONS,
                "El usuario ha rechazado los permisos de audio"
            )
            // The error names audio when the camera had been allowed, and the camera otherwise.
            if (isPermissionCameraEnable && selfiePresenter != null) {
                selfiePresenter!!.error(ObErrorCode.AUDIO_PERMISSION_REJECTED.value(), null)
            } else if (selfiePresenter != null) {
                selfiePresenter!!.error(ObErrorCode.CAMERA_PERMISSION_REJECTED.value(), null)
            }
            super.finish()
        }
    }

    override fun joinButtonPressed() {
        // Each backend call uses a new ServiceController and the shared Volley queue; the outcome
        // comes back through a listener holding this activity.
        val serviceController = ServiceController()
        serviceController.getRecodingStepJoin(requestQueue, JoinButtonPressedListener(this))
    }

    override fun startRecButtonPressed() {
        val serviceController = ServiceController()
        serviceController.getRecodingStepStart(requestQueue, StartRecButtonPressedListener(this))
    }

    fun stopRecButtonPressed() {
        val serviceController = ServiceController()
        // Called when the countdown starts and when a manual photo is taken, so the server is
        // asked to stop recording before the image is chosen.
        serviceController.getRecodingStepStop(requestQueue, StopRecButtonListener(this))
    }

    override fun leaveButtonPressed(num: Int) {
        ServiceController().getLeave(
            transactionData,
            object : ServiceControllerListener.ListenerLeave {
                // Leaving needs the session created in connectAndPublish; the backend is then also
                // told to force the leave.
                override fun onListenerLeaveSuccess(jsonLeave: String) {
                    session!!.leaveSession()
                    forceLeave()
                }

                // Failure responses are read but lead to no action.
                override fun onListenerLeaveConnectionFailure(respuesta: HttpURLConnection) {
                    respuesta.responseCode
                    if (respuesta.responseCode != 200 && respuesta.responseCode != 404) {
                        respuesta.responseCode
                    }
                }

                override fun onListenerLeaveExceptionFailure(exception: Exception) {}
            }
        )
    }

    override fun onJoinRefused() {
        // A refused join ends the step with FACE_CHANNEL_CONNECTION_ERROR.
        selfiePresenter?.error(ObErrorCode.FACE_CHANNEL_CONNECTION_ERROR.value(), null)
        super.finish()
    }

    /** The server started recording: frames are analysed from now on. */
    override fun onRecordingStarted() {
        isStarCameraServiceOpenvidu = true
    }

    fun forceLeave() {
        // Runs from onStop, onDestroy, onBackPressed and after a successful leave, so one activity
        // can send this request several times.
        val serviceController = ServiceController()
        serviceController.getForzeLeave(transactionData, ForceLeaveListener())
    }

    override fun connectAndPublish(token: String, sessionId: String) {
        // The order is required: the participant needs the session, and the WebSocket needs both
        // the session and the participant's canvas capturer feeding frames.
        session = Session(sessionId, token, this)
        localParticipant = LocalParticipant(session!!, this.applicationContext)
        localParticipant!!.startCamera()
        // From here on every preview frame reaches the participant's capturer through
        // onPreviewFrame.
        addCameraPreviewListener(localParticipant!!.canvasCapturer)
        startWebSocket()
    }

    private fun startWebSocket() {
        val servicecontroller = ServiceController()
        val url: String = servicecontroller.urlOpenViduWebSocket
        val customWebSocket = CustomWebSocket(session, url, this, this)
        // execute receives an empty vararg array. The socket is stored on the session so
        // signalling messages can reach the peer connection.
        customWebSocket.execute(*arrayOfNulls<SessionActivity>(0))
        session!!.webSocket = customWebSocket
        runOnUiThread(StartWebSocketRunnable(this))
    }

    private fun displayMessage(message: String?) {
        // The message is posted to the main looper, so this can be called from any thread.
        val mainHandler = Handler(this.mainLooper)
        mainHandler.post {
            Toast.makeText(this@SessionActivity, message, Toast.LENGTH_LONG).show()
            viewToDisconnectedState()
        }
    }

    fun viewToDisconnectedState() {}
    private fun initViews() {
        runOnUiThread {
            // Renders the local stream mirrored, with hardware scaling, and placed above other
            // media surfaces.
            val rootEglBase = EglBase.create()
            localVideoView!!.init(rootEglBase.eglBaseContext, null)
            localVideoView!!.setMirror(true)
            localVideoView!!.setEnableHardwareScaler(true)
            localVideoView!!.setZOrderMediaOverlay(true)
        }
    }

    override fun onDestroy() {
        forceLeave()
        super.onDestroy()
    }

    override fun onBackPressed() {
        forceLeave()
        super.onBackPressed()
    }

    override fun onStop() {
        forceLeave()
        // Stops the detection ticks and tilt tracking while the screen is not visible; onResume
        // registers the sensor again.
        if (detectionTimer != null) {
            detectionTimer!!.cancel()
        }
        if (accelerometerPresent) {
            if (sensorManager != null) {
                sensorManager!!.unregisterListener(accelerometerListener)
            }
        }
        super.onStop()
    }

    fun finishView() {
        finish()
    }

    // CUSTOM WEBSOCKET INTERFACE

    override fun setWebSocket(webSocket: CustomWebSocket) {
        // iceCandidateEvent reaches the session and the local participant through this reference.
        this.webSocket = webSocket
    }

    override fun iceCandidateEvent(params: JSONObject) {
        // getString and getInt throw JSONException if sdpMid, sdpMLineIndex or candidate is
        // missing.
        val candidate = IceCandidate(
            params.getString("sdpMid"), params.getInt("sdpMLineIndex"),
            params.getString("candidate")
        )
        val senderConnectionId = params.getString("senderConnectionId")
        val participant: Participant?
        participant = if (webSocket!!.session.localParticipant.connectionId == senderConnectionId) {
            webSocket!!.session.localParticipant
        } else {
            null
        }
        val peerConnection = participant!!.peerConnection
        // In STABLE with a remote description the candidate is applied at once; in every other
        // open state it is queued in iceCandidateList until it can be added. A CLOSED connection
        // only logs.
        when (peerConnection.signalingState()) {
            PeerConnection.SignalingState.STABLE -> if (peerConnection.remoteDescription != null) {
                participant.peerConnection.addIceCandidate(candidate)
            } else {
                participant.iceCandidateList.add(candidate)
            }
            PeerConnection.SignalingState.CLOSED -> Log.e(
                "saveIceCandidate error",
                "PeerConnection object is closed"
            )
            else -> participant.iceCandidateList.add(candidate)
        }
    }

    override fun participantJoinedEvent(params: JSONObject) {
        // Only the local participant is handled; events about other participants are only logged.
        Log.e(TAG, "There is annother participant and it shouldn't be in DOB-OPENVIDU CASE")
    }

    override fun participantPublishedEvent(params: JSONObject) {
        Log.e(TAG, "There is annother participant and it shouldn't be in DOB-OPENVIDU CASE")
    }

    override fun participantLeftEvent(params: JSONObject) {
        Log.e(TAG, "another participant left  and it shouldn't be in DOB-OPENVIDU CASE")
    }

    override fun recordingStartedEvent(params: JSONObject) {
        Log.i(TAG, "recordingStartedEvent: $params")
    }

    override fun recordingStoppedEvent(params: JSONObject) {
        Log.i(TAG, "recordingStoppedEvent: $params")
    }

    override fun sendMessageEvent(params: JSONObject) {
        Log.i(TAG, "sendMessageEvent: $params")
    }

    override fun streamPropertyChanged(params: JSONObject) {
        Log.i(TAG, "streamPropertyChanged: $params")
    }

    override fun filterEventDispatched(params: JSONObject) {
        Log.i(TAG, "filterEventDispatched: $params")
    }

    override fun mediaError(params: JSONObject) {
        Log.i(TAG, "mediaError: $params")
    }

    override fun undefined(method: String, params: JSONObject) {
        // Unknown signalling methods are turned into a JSONException for the caller to handle.
        throw JSONException("Unknown method: $method")
    }

    override fun sessionStarted() {
        Log.i(TAG, "sessionStartedEvent: ")
    }

    override fun onStateChanged(websocket: WebSocket, newState: WebSocketState) {
        // The WebSocket listener callbacks below only log; state changes, errors and frames
        // trigger no recovery here.
        Log.i(TAG, "State changed: " + newState.name)
    }

    override fun onConnectError(websocket: WebSocket, cause: WebSocketException) {
        Log.e(TAG, "Connect error: $cause")
    }

    override fun onDisconnected(
        websocket: WebSocket,
        serverCloseFrame: WebSocketFrame,
        clientCloseFrame: WebSocketFrame,
        closedByServer: Boolean
    ) {
        Log.e(
            TAG,
            "Disconnected " + serverCloseFrame.closeReason + " " + clientCloseFrame.closeReason + " " + closedByServer
        )
    }

    override fun onFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Frame")
    }

    override fun onContinuationFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Continuation Frame")
    }

    override fun onTextFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Text Frame")
    }

    override fun onBinaryFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Binary Frame")
    }

    override fun onCloseFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Close Frame")
    }

    override fun onPingFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Ping Frame")
    }

    override fun onPongFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Pong Frame")
    }

    override fun onTextMessage(websocket: WebSocket, data: ByteArray) {
        // The payload is decoded as UTF-8 for the log line.
        Log.i(TAG, "Text:" + String(data, Charsets.UTF_8))
    }

    override fun onBinaryMessage(websocket: WebSocket, binary: ByteArray) {
        Log.i(TAG, "Binary Message")
    }

    override fun onSendingFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Sending Frame")
    }

    override fun onFrameSent(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Frame sent")
    }

    override fun onFrameUnsent(websocket: WebSocket, frame: WebSocketFrame) {
        Log.i(TAG, "Frame unsent")
    }

    override fun onThreadCreated(
        websocket: WebSocket,
        threadType: ThreadType,
        thread: Thread
    ) {
        Log.i(TAG, "Thread created")
    }

    override fun onThreadStarted(
        websocket: WebSocket,
        threadType: ThreadType,
        thread: Thread
    ) {
        Log.i(TAG, "Thread started")
    }

    override fun onThreadStopping(
        websocket: WebSocket,
        threadType: ThreadType,
        thread: Thread
    ) {
        Log.i(TAG, "Thread stopping")
    }

    override fun onError(websocket: WebSocket, cause: WebSocketException) {
        Log.e(TAG, "Error!")
    }

    override fun onFrameError(
        websocket: WebSocket,
        cause: WebSocketException,
        frame: WebSocketFrame
    ) {
        Log.e(TAG, "Frame error!")
    }

    override fun onMessageError(
        websocket: WebSocket,
        cause: WebSocketException,
        frames: List<WebSocketFrame>
    ) {
        Log.e(TAG, "Message error! $cause")
    }

    override fun onMessageDecompressionError(
        websocket: WebSocket,
        cause: WebSocketException,
        compressed: ByteArray
    ) {
        Log.e(TAG, "Message decompression error!")
    }

    override fun onTextMessageError(
        websocket: WebSocket,
        cause: WebSocketException,
        data: ByteArray
    ) {
        Log.e(TAG, "Text message error! $cause")
    }

    override fun onSendError(
        websocket: WebSocket,
        cause: WebSocketException,
        frame: WebSocketFrame
    ) {
        Log.e(TAG, "Send error! $cause")
    }

    override fun onUnexpectedError(websocket: WebSocket, cause: WebSocketException) {
        Log.e(TAG, "Unexpected error! $cause")
    }

    override fun handleCallbackError(websocket: WebSocket, cause: Throwable) {
        Log.e(TAG, "Handle callback error! $cause")
    }

    override fun onSendingHandshake(
        websocket: WebSocket,
        requestLine: String,
        headers: List<Array<String>>
    ) {
        Log.i(TAG, "Sending Handshake! Hello!")
    }

    override fun onProgressUpdate(vararg progress: Void) {
        Log.i(TAG, "PROGRESS " + progress.contentToString())
    }

    /* Configures the native face library (Pidroid). */
    private fun setupNative() {
        val pidroidConfig = PidroidConfig()
        // Only the most prominent face is processed, and the threshold is passed as given. Both
        // permission paths call this before loadCameraFragment.
        pidroidConfig.setProminentFaceOnly(true)
        pidroidConfig.setQthreshold(1.5f)
        Pidroid.setup(this, pidroidConfig)
    }

    /**
     * Step :1 Start the Camera Fragment
     */
    fun loadCameraFragment() {
        // Replaces whatever the preview container held. The commit runs asynchronously;
        // onCameraStart later performs step 2.
        cameraFragment = CameraFragment.newInstance()
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(mPreviewContainer!!.id, cameraFragment)
        fragmentTransaction.commit()
    }

    /**
     * *Step :2 Start the Capturer Fragment (To capture the images)
     */
    fun loadCapturerFragment() {
        // capturerFragment is lateinit, so startCountDown, the manual branch of onPreviewFrame and
        // evaluateAction(FACE_OK) require this to have run first.
        capturerFragment = CapturerFragment.newInstance(0)
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.capturer_fragment, capturerFragment)
        fragmentTransaction.commit()
    }

    /**
     * *Adds a listener to be notified of changes to the Camera's preview.
     *
     * @param listener the listener.
     */
    fun addCameraPreviewListener(listener: CameraPreviewListener) {
        // Duplicates are not checked; a listener added twice receives each frame twice.
        if (cameraPreviewListenerList == null) {
            cameraPreviewListenerList = ArrayList()
        }
        cameraPreviewListenerList!!.add(listener)
    }

    override fun onCameraStart() {
        // The capturer loads first; Handler() binds to the looper of the calling thread before
        // OnCameraStartThread starts with it.
        loadCapturerFragment()
        val handler = Handler()
        val onCameraStartThread = OnCameraStartThread(this, handler)
        onCameraStartThread.start()
    }

    /**
     * *Method to dismiss the Guide (hides the overlay and the camera mask)
     */
    internal fun dismissGuide() {
        // Nothing is hidden unless both the overlay and the mask exist.
        if (mGraphicOverlay == null || maskCamera == null) return
        if (mGraphicOverlay != null) {
            mGraphicOverlay!!.visibility = View.INVISIBLE
        }
        if (maskCamera != null) {
            maskCamera!!.visibility = View.INVISIBLE
        }
    }

    /*
      * @param text the Built string to update the toast
     */
    internal fun showCenterToast(text: String?) {
        // Touches views, so it must run on the UI thread, as it does when called from
        // updateDeviceStateKotlin.
        if (toastOverlayText != null) {
            toastOverlayText!!.text = text
        }
        if (toastOverlay != null) {
            toastOverlay!!.visibility = View.VISIBLE
        }
    }

    /*
     * Method to start the count down.
     * Start the separated thread to manage the time.
     */
    internal fun startCountDown() {
        // The flags block further tilt handling and mark the countdown as running; the presenter
        // is told the next image may be captured.
        onceCountdown = true
        startCountDown = true
        if (tvCountdown != null) {
            tvCountdown!!.visibility = View.VISIBLE
        }
        onPauseImage = true
        if (selfiePresenter != null) {
            selfiePresenter!!.setReadyToCapture(true)
        }
        if (maskCamera != null) {
            maskCamera!!.visibility = View.GONE
        }
        // The canvas keeps sending faces, while the server is asked to stop recording.
        capturerFragment.canvasView?.stopFaceTransmit = false
        stopRecButtonPressed()
        val updateCountdownThread = Thread {
            if (selfiePresenter != null) {
                selfiePresenter!!.startCamera()
            }
            // Trace: 3 is shown, one second passes, then 2, then 1. When i reaches 0, both
            // fragments stop and any collected frames go to analysis. The last pass clears the
            // text and the loop exits at -1. A tilt change clears startCountDown and ends the loop
            // early.
            var i = 3
            while (startCountDown && i >= 0) {
                //se actualiza el contador
                countDownTimerFace(i)

                //se bloquea el hilo
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                i--
                if (i == 0) {
                    cameraFragment.onStop()
                    capturerFragment.onStop()
                    if (listBitmap != null && listBitmap!!.isNotEmpty() && listBitmap!!.size > 0) {
                        onStopImage = true
                        countDownTimerFace(0)
                        analyzerBitmap()
                    }
                }
            }
        }
        updateCountdownThread.start()
    }

    fun countDownTimerFace(countdown: Int) {
        // Posted to the UI thread because the countdown thread calls it. A non-zero value restarts
        // the scale animation with the number; zero only clears the text.
        runOnUiThread(Runnable {
            if (countdown != 0) {
                val animation: Animation = AnimationUtils.loadAnimation(
                    baseContext,
                    R.anim.scale
                )
                animation.reset()
                if (tvCountdown != null) {
                    tvCountdown!!.clearAnimation()
                }
                if (tvCountdown != null) {
                    tvCountdown!!.text = countdown.toString()
                }
                if (tvCountdown != null) {
                    tvCountdown!!.startAnimation(animation)
                }
            } else {
                if (tvCountdown != null) {
                    tvCountdown!!.text = ""
                }
            }
        })
    }

    /*
   * Method to show the Guide (camera mask) while no image has been captured
     */
    internal fun showGuide() {
        // The mask comes back only while no image has been captured.
        if (mGraphicOverlay == null || maskCamera == null) return
        if (!imageCaptured && maskCamera != null) {
            maskCamera!!.visibility = View.VISIBLE
        }
    }

    /*
     * Method to init the snackBar (OB_SNACKBAR).
     * @param color the color to set the background of the snackBar
     * @param icon the image to load in the ImageView
     * @param textSize the size of the TextView, in sp
   */
    internal fun buildSnackbar(color: Int, icon: Int, textSize: Float) {
        // The snackbar view is looked up on every call and left indefinite, so it stays until
        // dismissSnackbar hides it.
        stateSnackbar = findViewById(R.id.ob_snackbar)
        if (stateSnackbar != null) {
            stateSnackbar!!.setLayoutColor(color)
        }
        if (stateSnackbar != null) {
            stateSnackbar!!.setTextHeight(TypedValue.COMPLEX_UNIT_SP, textSize)
        }
        if (stateSnackbar != null) {
            stateSnackbar!!.setIcon(icon)
        }
        if (stateSnackbar != null) {
            stateSnackbar!!.setIndefinite()
        }
    }

    /*
  * Method to show the suggestions in the SnackBar.
  */
    internal fun showSnackbar(message: String?) {
        // Does nothing until buildSnackbar has found the snackbar view.
        if (stateSnackbar != null) {
            if (stateSnackbar != null) {
                stateSnackbar!!.setMessage(message)
            }
            if (stateSnackbar != null) {
                stateSnackbar!!.show()
            }
        }
    }

    /**
     * *Called from CameraFragment On Preview Frame
     *
     * @param capturedImageBitmap  the Bitmap captured
     * @param validForAnalyzerWait Boolean indicates whether this frame should be analyzed
     */
    override fun onPreviewFrame(capturedImageBitmap: Bitmap, validForAnalyzerWait: Boolean) {
        // Every frame reaches the listeners added by addCameraPreviewListener (the local
        // participant's canvas capturer, once connectAndPublish has run) before any analysis.
        for (cameraPreviewListener in cameraPreviewListenerList.orEmpty()) {
            cameraPreviewListener.onPreviewFrame(capturedImageBitmap)
        }
        // Until recording starts, frames are only forwarded.
        if (isStarCameraServiceOpenvidu) {
            if (!(elevatedDevice)) {
                // A fresh flag per frame is shared with that frame's analysis runnable. A thread
                // starts only for frames marked valid and only while the device is upright.
                val faceCovered = Ref.BooleanRef()
                faceCovered.element = false
                if (validForAnalyzerWait) {
                    val videoWriter =
                        Thread(OnPreviewFrameRunnable(this, capturedImageBitmap, faceCovered))
                    videoWriter.start()
                }
            }
            // A manual shutter press takes effect only while recording: the current frame is added
            // to listBitmap and analysed, with the mask hidden and the bar in check mode.
            if (isClickBtnCameraPhoto) {
                stopRecButtonPressed()
                bottomBarFragment!!.setMode(BottomBarMode.CHECK)
                if (maskCamera != null) {
                    maskCamera!!.visibility = View.GONE
                }
                capturerFragment.canvasView?.stopFaceTransmit = false
                listBitmap.add(capturedImageBitmap)
                analyzerBitmap()
            }
        }
    }

    /*
   Method to analyze all the images after the capture. Will choose the viable image.
 */
    private fun analyzerBitmap() {
        // Marks selection as started so focus loss no longer tears down, then stops the camera and
        // posts the UI runnable before analysis begins.
        alreadyFinish = true
        cameraFragment.camera2.stop()
        runOnUiThread(AnalyzerBitmapRunnable(this))

        if (!listBitmap.isEmpty()) {
            try {
                // Shared count of finished analyses; once all are done the best photo is chosen.
                val analyzedCount = Ref.IntRef()
                // Example: with 3 bitmaps, whichever success or failure listener finishes last
                // raises the count to 3 and calls comparePhoto. The success listener receives the
                // same counter.
                analyzedCount.element = 0
                for (analizing in listBitmap) {
                    val mlFrame = MLFrame.fromBitmap(analizing)
                    // Each iteration replaces task, so only the last analysis task stays
                    // referenced.
                    task = analyzer!!.asyncAnalyseFrame(mlFrame)
                    task!!.addOnSuccessListener(
                        AnalyzerBitmapSuccessListener(
                            analizing,
                            this@SessionActivity,
                            analyzedCount
                        )
                    ).addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception?) {
                            analyzedCount.element = analyzedCount.element + 1
                            if (analyzedCount.element == listBitmap.size) {
                                comparePhoto()
                            }
                        }
                    })
                }
            } catch (e: InterruptedException) {
                Log.e("FaceAnalyzer", "catch listBitMap: $e")
            }
        } else {
            // With no frames collected, the step ends with NOT_FACE_DETECTOR.
            onPauseBackGround = true
            if ((selfiePresenter != null)) {
                selfiePresenter!!.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
            }
            this.finish()
        }
    }

    fun deleteCache(context: Context) {
        try {
            // Clears everything in the app cache directory, which is where picPath points.
            val dir = context.cacheDir
            deleteDir(dir)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun deleteDir(dir: File?): Boolean {
        // Deletes depth-first: files and subdirectories go before their parent. The walk stops and
        // returns false at the first child that cannot be deleted; null or a path that does not
        // exist returns false.
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            dir.delete()
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    /*
   Method to obtain the image whose face has both eyes most open
* */
    fun comparePhoto() {
        // Also set here because the ML Kit listeners, not analyzerBitmap, may be the callers.
        alreadyFinish = true
        if (faces.size > 0) {
            var counter = 0
            var higherScoreBitmap: Bitmap? = null
            var higherFace: MLFace? = null
            for ((key, value) in faces) {
                counter = counter + 1
                // The first entry seeds the best candidate. A later entry replaces it only if both
                // eyes are strictly more open; which entry comes first follows HashMap order.
                if (higherScoreBitmap == null && higherFace == null) {
                    higherScoreBitmap = value
                    higherFace = key
                }
                // Example: A has eyes (0.5, 0.9) and B has (0.6, 0.7). With A seen first, B's
                // right eye is lower, so A stays.
                if (key.opennessOfLeftEye() > higherFace!!.opennessOfLeftEye() && key.opennessOfRightEye() > higherFace.opennessOfRightEye()) {
                    higherScoreBitmap = value
                    higherFace = key
                }
                // After the last entry, the best face must have both eyes above 0.4 to succeed;
                // otherwise the step ends with NOT_FACE_DETECTOR.
                if (counter == faces.size) {
                    if (higherFace.opennessOfLeftEye() > 0.4 && higherFace.opennessOfRightEye() > 0.4) {
                        onSuccessFaceDetection(higherScoreBitmap)
                    } else {
                        onPauseBackGround = true
                        if ((selfiePresenter != null)) {
                            selfiePresenter!!.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
                        }
                        this.finish()
                    }
                }
            }
        } else {
            // No detected faces ends the step the same way.
            onPauseBackGround = true
            if ((selfiePresenter != null)) {
                selfiePresenter!!.error(ObErrorCode.NOT_FACE_DETECTOR.value(), null)
            }
            this.finish()
        }
    }

    /**
     * Called with the selected image. Either returns it as the step result or sends it as evidence.
     * @param capturedImage
     */
    @Synchronized
    fun onSuccessFaceDetection(capturedImage: Bitmap?) {
        // Synchronized on the activity, so concurrent analysis completions run it one at a time.
        // Pausing the timer stops onExpired from switching to manual mode.
        alreadyFinish = true
        imageCaptured = true
        if (obTimerTask != null) {
            obTimerTask!!.pause()
        }
        evaluateAction(FACE_OK)
        if (!interactWithSaas) {
            // Local result: after 3000 ms the bitmap is wrapped in ObFaceDetectorResult and passed
            // to next. A null bitmap skips next, but the activity still finishes.
            Handler().postDelayed({
                val result =
                    if ((null != capturedImage)) ObFaceDetectorStep.ObFaceDetectorResult(
                        capturedImage
                    ) else null
                if (result != null && (selfiePresenter != null)) {
                    selfiePresenter!!.next(result)
                }
                this.finish()
            }, 3000)
        } else {
            // Evidence path: only the first call uploads. A null bitmap ends the step with
            // FACE_SCAN_TIMEOUT instead.
            if (!isEvidence) {
                isEvidence = true
                if (null != capturedImage) {
                    bottomBarFragment?.setMode(BottomBarMode.PERCENT)
                    if (selfiePresenter != null) {
                        selfiePresenter!!.sendEvidence(capturedImage)
                    }
                } else {
                    if (selfiePresenter != null) {
                        selfiePresenter!!.error(ObErrorCode.FACE_SCAN_TIMEOUT.value(), null)
                    }
                    this.finish()
                }
            }
        }
    }

    override fun onCapturerFinish() {
        Log.i("Capturer", "Finish")
    }

    /*
   Method called on every timer tick; sets the waiting-face state once.
   @param variableTick is the current tick of the Timer
* */
    override fun onTick(variableTick: Long) {
        // lastAction is written inside the UI runnable of evaluateAction, so ticks that arrive
        // before it runs can post WAITING_FACE again.
        if (lastAction == WAITING_FACE) return
        evaluateAction(WAITING_FACE)
    }

    /*
   Method called when the timer expires; starts the manual process
* */
    override fun onExpired() {
        // Acts only if no valid image exists and the automatic preview is still on.
        // dialogInfoManualSelfie clears that flag, so later expiries do nothing.
        if (!processCompleted() && ObPreview.previewSelfie) {
            dialogInfoManualSelfie()
            dismissSnackbar()
            // End result when both views exist: overlay invisible and mask visible.
            runOnUiThread {
                if (mGraphicOverlay != null) {
                    if ((mGraphicOverlay != null)) {
                        mGraphicOverlay!!.visibility = View.INVISIBLE
                    }
                    if (maskCamera != null) {
                        maskCamera!!.visibility = View.INVISIBLE
                    }
                }
                if (maskCamera != null) {
                    if (maskCamera != null) {
                        maskCamera!!.visibility = View.VISIBLE
                    }
                }
            }
            dismissCenterToast()
        }
    }

    @Synchronized
    private fun processCompleted(): Boolean {
        // Synchronized on the activity, the same lock as onSuccessFaceDetection. Returns true only
        // when the presenter holds a valid captured image.
        return selfiePresenter != null && selfiePresenter!!.isCaptureValidImage
    }

    /*
   Method to Start the Modal Info Manual Selfie
* */
    private fun dialogInfoManualSelfie() {
        // Clearing this global flag stops tilt UI updates and later onExpired switches, and
        // selects the manual voice prompt on resume.
        ObPreview.previewSelfie = false
        runOnUiThread(DialogInfoManualSelfieRunnable(this))
        infoManualSelfie()
    }

    private fun infoManualSelfie() {
        // From here the next camera button press takes a photo instead of ending the step.
        isDetecterPhoto = true
        ObCore.OBEventsDelegateListener?.currentEvent(
            OBEventsDelegate.CurrentEvent.SELFIE_OPEN_MANUAL
        )
        // Swaps the bar to the photo shutter, then marks the presenter as manual and ready to
        // capture.
        loadBottomBarFragment(
            BottomBarMode.PHOTO_SELFIE,
            BottomBarItem(
                R.drawable.ic_user,
                facialDataObject?.stylesStringsData?.bottomBarItemText!!
            )
        )
        if (selfiePresenter != null) {
            selfiePresenter!!.isSelfieManual()
        }
        isDetected = true
        if (selfiePresenter != null) {
            selfiePresenter!!.setReadyToCapture(true)
        }
    }

    /*
   Method to match the actions to the screen and set the Description in the BottomBarFragment
   @param currentAction the actual action captured
* */
    private fun evaluateAction(currentAction: Int) {
        // All UI changes, including the lastAction update, run on the UI thread because callers
        // include the timer.
        runOnUiThread(Runnable {
            lastAction = currentAction
            when (currentAction) {
                // Waiting state: selfie bar, mask in its default colour and visible.
                WAITING_FACE -> {
                    if (bottomBarFragment != null) {
                        bottomBarFragment!!.setMode(BottomBarMode.SELFIE)
                    }
                    if ((maskCamera != null)) {
                        maskCamera!!.setColorStoke(R.attr.colorMask, true)
                    }
                    if ((maskCamera != null)) {
                        maskCamera!!.visibility = View.VISIBLE
                    }
                }
                // Face accepted: check mark with the faceOkText description and a green mask
                // stroke.
                FACE_OK -> {
                    if (bottomBarFragment != null) {
                        bottomBarFragment!!.setMode(BottomBarMode.CHECK)
                    }
                    Log.e(
                        "pepeeee",
                        "ES 2:  " + facialDataObject?.stylesStringsData?.faceOkText
                    )
                    bottomBarFragment?.setDescription(facialDataObject?.stylesStringsData?.faceOkText)
                    if ((maskCamera != null)) {
                        maskCamera!!.setColorStoke(greenSuccessColor, false)
                    }
                    capturerFragment.canvasView?.stopFaceTransmit = false
                }
                else -> {}
            }
        })
    }

    internal fun dismissSnackbar() {
        if (stateSnackbar != null) {
            stateSnackbar!!.hide()
        }
    }

    /*
    Method to hide the center toast
 */
    internal fun dismissCenterToast() {
        if (toastOverlay != null) {
            toastOverlay!!.visibility = View.INVISIBLE
        }
    }

    // Derives the device tilt from the accelerometer's z axis and reports it once it has been stable for a few ticks.
    private val accelerometerListener = object : SensorEventListener {
        override fun onSensorChanged(sensorEvent: SensorEvent) {
            // Uses the z axis with ±4 m/s² limits. Example: z = 9.8 (lying screen-up) gives UP, z
            // = -6 gives DOWN, and z = 1.2 gives RECT.
            val zValue: Float = sensorEvent.values[2]
            var actualState: DeviceState? = DeviceState.RECT
            if (zValue >= 4) {
                actualState = DeviceState.UP
            } else if (zValue <= -4) {
                actualState = DeviceState.DOWN
            }
            // Example: after switching to UP, the count resets to 0. The next four UP readings
            // take it to 4, which is above 3, so UP is reported and the count resets.
            if (actualState === deviceState) {
                changeStateTicks++
            } else {
                deviceState = actualState
                changeStateTicks = 0
            }
            // No reports once a countdown has started, nor while the stable state already matches
            // what is shown.
            if (changeStateTicks > maxTicksToChangeState && globalState !== deviceState && !onceCountdown) {
                changeStateTicks = 0
                updateDeviceStateKotlin(deviceState)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, i: Int) {}
    }

    private fun updateDeviceStateKotlin(actualState: DeviceState?) {
        runOnUiThread() {
            // Checked again on the UI thread, since the state may have changed after posting.
            // Ignored once the countdown has started or after leaving the automatic preview.
            if (actualState !== globalState && !onPauseImage && ObPreview.previewSelfie) {
                globalState = actualState
                when (actualState) {
                    // Up or down: cancels the countdown, stops frame analysis, shows the same
                    // toast, hides the snackbar and guide, and plays a voice prompt for the
                    // direction.
                    DeviceState.UP -> {
                        startCountDown = false
                        elevatedDevice = true
                        hideCountDownTimerFace()
                        showCenterToast(OBStrings.view.bigToast.downDevice.text)
                        dismissSnackbar()
                        dismissGuide()
                        faceState = FaceState.NO_DETECTION
                        if (selfiePresenter != null) {
                            selfiePresenter!!.speechVoice(VoiceStep.DOWN_DEVICE)
                        }
                    }

                    DeviceState.DOWN -> {
                        startCountDown = false
                        elevatedDevice = true
                        hideCountDownTimerFace()
                        showCenterToast(OBStrings.view.bigToast.downDevice.text)
                        if (selfiePresenter != null) {
                            selfiePresenter!!.speechVoice(VoiceStep.RAISE_DEVICE)
                        }
                        dismissSnackbar()
                        dismissGuide()
                        faceState = FaceState.NO_DETECTION
                    }

                    // Upright again: frame analysis resumes, the toast and snackbar are hidden and
                    // the guide returns; each tilt case also resets faceState.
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

    override fun onDismiss() {
        // The help fragment's visibility controls the timer: paused while help is shown, resumed
        // on dismiss, so reading help uses no detection time.
        if (obTimerTask != null) {
            obTimerTask!!.resume()
        }
    }

    override fun onShow() {
        if (obTimerTask != null) {
            obTimerTask!!.pause()
        }
    }
}
