/*
 * Runs the video selfie capture screen, where the user records a video while showing the front
 * and, when two sides are configured, the back of an identity document. After camera and audio
 * permissions are granted, initView builds the layout, starts an overall timeout, asks the server
 * through Volley to join a recording step, and connectAndPublish opens the session, the local
 * camera and the websocket. Once recording starts, a timer task reports elapsed ticks to onTick,
 * which maps them to phases 0–3 (front prompt, front OK, back prompt, back OK) that drive the
 * bottom bar, mask colours, toasts and spoken prompts. The run ends either through finishService,
 * which reports success and calls the overridden finish, or through stopProcess, which reports an
 * error, tears down timers and the renderer, and calls the base finish directly. Phase boundaries
 * live in the companion object and are computed once from OBConfig when the class is first
 * initialised.
 */
package com.zenmeto.onboarding.facial.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.zenmeto.R
import com.zenmeto.dobbackend.openvidu.ServiceController
import com.zenmeto.dobbackend.openvidu.ServiceControllerListener
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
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
import com.zenmeto.onboarding.facial.presenter.VideoSelfieContractor
import com.zenmeto.onboarding.facial.presenter.VideoSelfiePresenter
import com.zenmeto.onboarding.resources.styles.ObStyles
import com.zenmeto.onboarding.speech_synthesizer.SpeechSynthesizer
import com.zenmeto.onboarding.webrtc.openvidu.LocalParticipant as LocalParticipantGoodGood
import com.zenmeto.onboarding.webrtc.openvidu.Participant as ParticipantGood
import com.zenmeto.onboarding.webrtc.openvidu.Session as SessionGood
import com.zenmeto.onboarding.webrtc.websocket.CustomListenerActions
import com.zenmeto.onboarding.webrtc.websocket.CustomWebSocketSelfie as CustomWebSocketGood
import com.zenmeto.onboarding.webrtc.websocket.EventManager as EventManagerGood
import com.zenmeto.sdk.customviews.MaskCamera
import com.neovisionaries.ws.client.ThreadType
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketState
import com.zenmeto.textos.OBStrings

import java.io.IOException
import java.net.HttpURLConnection
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer

/**
 * VideoSelfieActivity.
 *
 */
class VideoSelfieActivity : ObBaseActivity(), ObTimerTask.TimerTaskListener, View.OnClickListener, HelpFragment.OnVisibleListener, CustomListenerActions, EventManagerGood, OpenViduScreen {

    /**
     * Help icon container; setupView makes this activity its click listener, and onClick opens
     * helpFragment when it is tapped.
     */
    private var iconHelpBarContent: FrameLayout? = null
    private var mGraphicOverlay: GraphicOverlay? = null
    /**
     * Step data taken from the launching intent; it supplies the step type, the SaaS flag and the
     * styled texts used in toasts and in the bottom bar.
     */
    private var facialDataObject: ObFaceDetectorStep.FacialDataObject? = null
    private var videoselfiePresenter: VideoSelfieContractor.VideoselfiePresenter? = null
    /**
     * Reset to NO_DETECTION by setupFaceDetector and again on every device orientation change that
     * is applied to the UI.
     */
    private var faceState: FaceState? = null
    /**
     * Most recent raw orientation from the accelerometer, before it has stayed stable long enough
     * to be applied.
     */
    private var deviceState: DeviceState? = null
    /**
     * Orientation last applied to the UI by updateDeviceStateKotlin; a new reading is applied only
     * when it differs from this value.
     */
    private var globalState: DeviceState? = null
    /**
     * True when there is no step data or when its interactWithSaas byte is non-zero; passed to the
     * presenter and checked again in verificationSuccess.
     */
    private var interactWithSaas: Boolean = false
    /**
     * True during the front OK and back OK phases; while it is set, losing window focus does not
     * tear the capture down.
     */
    private var alreadyFinish: Boolean = false
    /**
     * Read once when the activity is constructed, so later changes to ObCore.obStatusChanged are
     * not seen by this screen.
     */
    private val obStatusChanged: ObStatusChanged? = ObCore.obStatusChanged

    /**
     * Turns each z-axis reading into an orientation and applies it only after it has stayed
     * stable; readings are evaluated only while action equals 4.
     */
    private val accelerometerListener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(arg0: SensorEvent) {
            if (action == 4) {
                // values[2] is the z-axis acceleration in m/s².
                val x = arg0.values[2]

                // Example: z = 9.8 gives UP, z = -6 gives DOWN, and z = 2 or z = 11 falls through
                // to RECT because both ranges have a magnitude between 4 and 10.
                var state = DeviceState.RECT
                if (x >= 4 && x <= 10) {
                    state = DeviceState.UP
                } else if (x <= -4 && x >= -10) {
                    state = DeviceState.DOWN
                }

                // The reading must stay the same for several ticks before the state changes
                if (state == deviceState) {
                    changeStateTicks++
                } else {
                    deviceState = state
                    changeStateTicks = 0
                }

                // Any new state resets the counter to 0, so with maxTicksToChangeState at 3 the
                // same state must be read four more times (counter 1 to 4) before it is applied.
                // The globalState check keeps the current state from being applied again.
                if (changeStateTicks > maxTicksToChangeState && globalState != deviceState) {
                    changeStateTicks = 0
                    // updateDeviceStateKotlin posts the UI work to the UI thread and checks
                    // globalState once more there.
                    updateDeviceStateKotlin(deviceState)
                }
            }
        }

        override fun onAccuracyChanged(arg0: Sensor, arg1: Int) {

        }
    }

    /**
     * Created in connectAndPublish; when focus is lost mid-capture, leaveSession is called on it.
     */
    private var sessionGood: SessionGood? = null
    /**
     * Assigned only through the setWebSocket callback, not from the local value in startWebSocket;
     * read by iceCandidateEvent and by the focus-loss teardown.
     */
    private var webSocketGood: CustomWebSocketGood? = null
    /**
     * Created in onCreate. stopProcess, finishService and the focus-loss path stop it without a
     * null check, so it has to exist before any of them runs.
     */
    lateinit var requestQueue: RequestQueue

    private var toastOverlay: View? = null
    private var toastOverlayText: TextView? = null
    private var tvCountdown: TextView? = null

    private var accelerometerSensor: Sensor? = null
    private var sensorManager: SensorManager? = null
    private var accelerometerPresent: Boolean = false

    /**
     * Task that calls onTick and onExpired; onShow pauses it while the help fragment is visible
     * and onDismiss resumes it.
     */
    private var obTimerTask: ObTimerTask? = null
    /**
     * Schedules obTimerTask every 1000 ms once recording starts; cancelled by every teardown path.
     */
    private var detectionTimer: Timer? = null
    /**
     * Calls the presenter's keepAlive every 1000 ms on the timer's own thread.
     */
    private var keepAliveTimer: Timer? = null

    /**
     * Preview renderer for the local camera, handed to the local participant; both exit paths
     * clear and release it.
     */
    internal var localVideoView: SurfaceViewRenderer? = null
    private var stateSnackbar: ObSnackbar? = null
    private var onPauseImage: Boolean = false
    /**
     * Set by stopProcess so that a later loss of window focus does not start a second teardown.
     */
    private var onPauseBackGround: Boolean = false
    private var startCountDown: Boolean = true
    private var obStepType: ObStep.ObStepType? = null
    private var bottomBarFragment: BottomBarFragment? = null
    private var helpFragment: HelpFragment? = null

    private var viewUtils: ViewUtils? = null
    /**
     * Current phase from onTick: -1 before the first tick, then 0–3 or 6. The accelerometer
     * listener acts only when this value is 4.
     */
    private var action = -1


    //Cuenta atrás
    var rvImage: RelativeLayout? = null
    /**
     * Container of the video clock; countDownTimerVideo hides it when the text reaches 00:00.
     */
    var rvWatch: RelativeLayout? = null
    var tvClock: TextView? = null
    /**
     * Overall timeout started in initCameraStartOpenVidu. If it expires before isFinish is set,
     * the process stops with code 1. It is cancelled once recording starts or when the flow
     * finishes.
     */
    var cTimer: CountDownTimer? = null
    override var countStartRec: Int = 0
    /**
     * StartSuccessRunnable that startSuccess posts to run after the configured video duration;
     * both exit paths remove it.
     */
    var myRunnableStopService: Runnable? = null

    //Variable que indica si se va a iniciar correctamente el servicio kurento
    override var isServiceStart: Boolean = false

    //Variable que indica si la joinButtonPressed ha salido mal
    override var isErrorJoin: Boolean = false

    /**
     * Built when the screen is created, from the user id and tokens of that moment.
     */
    val transactionData: String = "{" +
            "\"uid\":\"" + ObCore.userId + "\", " +
            "\"token\": \"" + ObCore.tokenAuth + "\", " +
            "\"bearerToken\": \"" + OBConfig.bearer + "\"}"

    //Variable flag para indicar si se ha llegado a finalizar el proceso de front y back
    var isFinish = false

    //Variables para controlar la imagen de la cara y del lado de atrás
    var imCard: ImageView? = null


    //Variable para guardar el color de la máscara cuando esta es verde
    private var greenSuccessColor: Int = 0

    //Variable para el borde de la imagen/vídeo
    var imBorderColor: ImageView? = null

    //Variables para los permisos
    var isPermissionCameraEnable: Boolean = true
    /**
     * Cleared when the audio permission result reports a denial; onRequestRecordAudio uses it to
     * choose which error to report.
     */
    var isPermissionAudioEnable: Boolean = true
    /**
     * Set once audio is granted in onRequestRecordAudio; stops requestRecordAudioPermission from
     * calling initView a second time.
     */
    var initVideoPermissions: Boolean = false
    /**
     * Gate checked by onResume and onWindowFocusChanged; it becomes true only after both camera
     * and audio are granted.
     */
    private var allPermissionsGranted = false
    var picPath: String? = null
    private var maskCamera: MaskCamera? = null
    /**
     * Set at the start of initView so that later resumes do not rebuild the view or restart the
     * capture.
     */
    private var viewInitialised: Boolean = false
    /**
     * Captured when the activity is constructed and restored in onDestroy.
     */
    private val previousUncaughtHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()


    /**
     * Sets up state that does not need permissions; camera, sensors, timers and network setup wait
     * for initView after permissions are granted.
     */
    @SuppressLint("HandlerLeak")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facial_webrtc)
        val extras = intent.extras
        // The launching intent must carry a FacialDataObject under FACIAL_DATA_OBJECT, because the
        // cast is to a non-null type.
        facialDataObject = extras?.get(FACIAL_DATA_OBJECT) as ObFaceDetectorStep.FacialDataObject
        obStepType = if (facialDataObject != null) {
            ObStep.ObStepType.getFromValue(facialDataObject!!.stepTypeValue)
        } else {
            null
        }
        // Example: an interactWithSaas byte of 0 gives false, and 1 or any other value gives true.
        interactWithSaas = facialDataObject == null || facialDataObject!!.interactWithSaas != 0.toByte()

        mGraphicOverlay = findViewById(R.id.face_overlay)
        localVideoView = findViewById(R.id.video_view)

        requestQueue = Volley.newRequestQueue(this)

        // The presenter receives the overlay with !!, so face_overlay must exist in
        // activity_facial_webrtc.
        videoselfiePresenter = VideoSelfiePresenter(this, interactWithSaas, mGraphicOverlay!!)

        // Comienza bam
        ObCore.obBAM?.start(ObScreen.VIDEO_CAPTURE)

        // The path is only built here; it points at selfie.jpg in the app cache directory.
        picPath = cacheDir.toString() + "/" + "selfie.jpg"
        viewUtils = ViewUtils(this)

        // Only the video-start event is sent here; the capture begins from onResume.
        ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_START)

    }

    /**
     * Init camera start openvidu
     */
    private fun initCameraStartOpenVidu() {
        // Example: a configured video of 30 s gives 55 s and one of 60 s gives 70 s. The timeout
        // is never shorter than 55 s and is 10 s longer than any configured duration above 45 s.
        val maxVideoTime = if (OBConfig.videoSelfieDurationInSeconds > 45) {
            OBConfig.videoSelfieDurationInSeconds + 10
        } else {
            55
        }
        // Overwrites the companion value, so the last screen to start sets it for every instance.
        MAX_TIMER_STOP_PROCESS = (maxVideoTime * 1000).toLong()
        // Ticks once per second but does nothing per tick; only onFinish matters.
        cTimer = object : CountDownTimer(MAX_TIMER_STOP_PROCESS /* cuenta atrás*/, INTERVAL_TIMER_STOP_PROCESS /* durante 1 segundo */) {
            override fun onTick(millisUntilFinished: Long) {}
            // finishService sets isFinish, so a completed upload stops the timeout from reporting
            // an error.
            override fun onFinish() {
                if (!isFinish) {
                    ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_TIMEOUT_ERROR)
                    // Clearing both means stopProcess skips removing the stop-service runnable,
                    // and a later startSuccess would create a fresh Handler.
                    myRunnableStopService = null
                    handlerStopService = null
                    stopProcess(true, 1)
                }
            }
        }
        //CUENTA ATRÁS
        startCountDown(OBConfig.videoSelfieDurationInSeconds)
        // The visible clock counts the configured duration, while cTimer runs the longer
        // maxVideoTime.
        if (null != cTimer) {
            cTimer!!.start()
        }
        // Asks the server to join the recording step; JoinButtonPressedListener handles the reply.
        joinButtonPressed()
    }

    /**
     * Setup view
     *
     * @param i
     */
    private fun setupView(i: Int) {
        if (null != viewUtils) {
            viewUtils!!.showView(findViewById(R.id.icon_info_bar_container))
        }
        if (null != viewUtils) {
            viewUtils!!.showView(findViewById(R.id.icon_help_bar_container))
        }
        val colorGreen = R.color.green
        // Cached so that the front OK and back OK phases can paint the mask green.
        greenSuccessColor = resources.getColor(colorGreen)

        val infoBarIcon = findViewById<ImageView>(R.id.icon_info_bar)
        // Reads the selfie icon resource id from the theme attribute named by ObStyles;
        // getResourceId returns the default 0 when the attribute is not set.
        val ta = theme.obtainStyledAttributes(
                R.style.AppTheme_Onboarding,  // Required based on Android docs
                intArrayOf(ObStyles.logo.iconSelfieImageAttr))
        infoBarIcon.setImageResource(ta.getResourceId(0, 0 /* not used */))

        val infoBarTitle = findViewById<View>(R.id.bar_title) as TextView
        infoBarTitle.text = facialDataObject?.stylesStringsData?.title

        tvCountdown = findViewById(R.id.tvCountdown)

        // Help icon listener
        iconHelpBarContent = findViewById(R.id.icon_help_bar_container)
        // The mask's stroke colour and DNI scan mode are changed per phase in
        // evaluateSepblacAction.
        maskCamera = findViewById(R.id.maskCamera)
        toastOverlay = findViewById(R.id.toast_overlay)
        toastOverlayText = findViewById(R.id.tv_toast_overlay)
        // Big toast colours come from ObStyles resource ids, resolved through resources.getColor.
        toastOverlayText?.setBackgroundColor(resources.getColor(ObStyles.bigToast.message.messageBackgroundColor))
        toastOverlayText?.setTextColor(resources.getColor(ObStyles.bigToast.message.messageTextColor))
        iconHelpBarContent?.setOnClickListener(this)

        // The bottom bar starts in REC mode with the selfie info label, and the help fragment is
        // loaded for the VIDEO_SELFIE step.
        val bottomBarItem = BottomBarItem(R.drawable.ic_user, OBStrings.view.selfieVideo.infoLabel.title.text)
        loadHelpFragment(ObStep.ObStepType.VIDEO_SELFIE)
        loadBottomBarFragment(BottomBarMode.REC, bottomBarItem)

        imCard = findViewById(R.id.iv_content_animation_video)
        val flip = R.raw.flip_card
        val contentVideo = findViewById<View>(R.id.rl_content_video) as RelativeLayout
        contentVideo.visibility = View.VISIBLE

        // With inTargetDensity at DENSITY_DEFAULT, the decoded bitmap size does not depend on the
        // device density; only its height is used below.
        val options = BitmapFactory.Options()
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
        val x: Int
        val y: Int
        val bImage = BitmapFactory.decodeResource(this.resources, flip, options)
        val display = windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        val outMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outMetrics)
        val densityDpi = resources.displayMetrics.density
        imBorderColor = findViewById(R.id.iv_border_image_document)

        //Vamos a establecer el tamaño de la imagen
        rvImage = findViewById(R.id.rl_content_photo)
        rvWatch = findViewById(R.id.rl_content_watch)
        tvClock = findViewById(R.id.tv_countdown_video)

        // Example: a bitmap 300 px high with gap_min ≤ 2 px and density ≤ 2 gives y = 200, x =
        // round(200 × 1.3586) = 272, card height 210 and border height round(210 / 1.3086) = 160.
        // With gap_min of 3 and density ≤ 2, y = 297; otherwise y = 300.
        if (resources.getDimension(R.dimen.gap_min).toInt() <= 2 && densityDpi <= 2) {
            val aH = bImage.height
            y = (aH / 1.5).toInt()
        } else if (resources.getDimension(R.dimen.gap_min).toInt() == 3 && densityDpi <= 2) {
            val aH = bImage.height
            y = (aH / 1.01).toInt()
        } else {
            y = bImage.height
        }
        x = (y * 1.3586).roundToInt()

        val layoutParams = imCard!!.layoutParams
        layoutParams.height = (1.05 * y).toInt()
        layoutParams.width = x

        val layoutParams1 = imBorderColor!!.layoutParams
        layoutParams1.height = (imCard!!.layoutParams.height / 1.3086).roundToInt()
        layoutParams1.width = x

        // Without videoSelfieShowDNI the border is hidden, but its size is still set above.
        if (!OBConfig.videoSelfieShowDNI) {
            imBorderColor!!.visibility = View.INVISIBLE
        }

        // After 500 ms the front card image is set. videoSelfieShowImages being false hides the
        // card even when videoSelfieShowDNI is true, because that check runs last.
        val handler = Handler()
        handler.postDelayed({
            val resource = resources.getDrawable(ObStyles.animation.video.frontFlipCard, null)
            imCard!!.setImageDrawable(resource)
            if (OBConfig.videoSelfieShowDNI) {
                imCard!!.visibility = View.VISIBLE
            }
            if (!OBConfig.videoSelfieShowImages) {
                imCard!!.visibility = View.INVISIBLE
            }
        }, 500)

    }

    /**
     * Counts the clock down from time to zero in mm:ss on a background thread, one step per
     * second, independently of cTimer. Example: time = 75 shows 01:15, 01:14 … 01:00, 00:59 … and
     * ends on 00:00.
     */
    fun intToStringTimeFormat(time: Int) {
        var str_temp = ""
        val minutos = time / 60
        var segundos = time % 60
        str_temp = if (minutos < 10) {
            "0$minutos"
        } else {
            minutos.toString()
        }
        // The thread sleeps between steps, so it must stay off the UI thread; countDownTimerVideo
        // posts each string back to it.
        Thread(object : Runnable {
            override fun run() {
                var y = time
                while (y >= 0) {
                    var str_temp2: String
                    str_temp2 = if (segundos < 10) {
                        "0$segundos"
                    } else {
                        segundos.toString()
                    }
                    countDownTimerVideo("$str_temp:$str_temp2")
                    segundos -= 1
                    // When seconds drop below zero and minutes remain, the minutes go down by one,
                    // are padded back to two digits, and the seconds restart at 59.
                    if (segundos == -1 && Integer.parseInt(str_temp) > 0) {
                        str_temp = (Integer.parseInt(str_temp) - 1).toString()
                        if (Integer.parseInt(str_temp) < 10) {
                            str_temp = "0$str_temp"
                        }
                        segundos = 59
                    }
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }


                    // Reaching zero sends 00:00 at once, and the loop then runs one more time at y
                    // = 0, sending the current string again. For time = 2 the sequence is 00:02,
                    // 00:01, 00:00, 00:00 over about three seconds.
                    y -= 1
                    if (y == 0) {
                        countDownTimerVideo("00:00")
                    }
                }
            }
        }).start()

    }

    /**
     * Posts to the UI thread because the countdown thread calls it. The exact text 00:00 also
     * hides the clock container.
     */
    fun countDownTimerVideo(countdown: String) {
        runOnUiThread {
            if (null != tvClock) {
                tvClock!!.text = countdown
            }
            if (countdown == "00:00") {
                if (null != rvWatch)
                    rvWatch!!.visibility = View.GONE
            }
        }

    }

    /**
     * Start count down.
     *
     */
    @Suppress("SameParameterValue")
    private fun startCountDown(time: Int) {

        //Inicializamos la cuenta atrás
        if (null != rvWatch) {
            // The clock container is shown before the countdown thread writes its first value.
            rvWatch!!.visibility = View.VISIBLE
        }
        intToStringTimeFormat(time)

    }

    /**
     * Sets up face detector.
     */
    private fun setupFaceDetector() {

        // Must run before initView registers the accelerometer listener, because the listener
        // compares readings against deviceState and globalState.
        faceState = FaceState.NO_DETECTION

        deviceState = DeviceState.RECT
        globalState = DeviceState.RECT

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Uses the first accelerometer returned. accelerometerPresent then gates both registering
        // and unregistering the listener.
        val sensors = sensorManager?.getSensorList(Sensor.TYPE_ACCELEROMETER)

        if (sensors != null && sensors.size > 0) {
            accelerometerPresent = true
            accelerometerSensor = sensors[0]
        } else {
            accelerometerPresent = false
        }
    }

    /**
     * Creates the session bound to topLayout, starts the local camera on localVideoView, then
     * opens the websocket and initialises the views on the UI thread, in that order.
     */
    override fun connectAndPublish(token: String, sessionId: String) {
        sessionGood = SessionGood(sessionId, token, findViewById(R.id.topLayout), this)
        val localParticipantGood = LocalParticipantGoodGood(sessionGood, getApplicationContext(), localVideoView)
        localParticipantGood.startCamera()
        startWebSocket()
        initViews()
    }

    private fun startWebSocket() {
        try {
            // This local value hides the webSocketGood field; the field is filled in later through
            // setWebSocket.
            val webSocketGood = CustomWebSocketGood(sessionGood, ServiceController().urlOpenViduWebSocket, this, this)

            webSocketGood.execute()

            // sessionGood must already have been set by connectAndPublish. Any exception in this
            // block, including a null session, stops the process with code 2.
            sessionGood!!.webSocket = webSocketGood
        } catch (e: Exception) {
            Log.e("obtrace", "startWebSocket: $e")
            stopProcess(true, 2)
        }
    }

    private fun initViews() {
        // InitViewsRunnable receives this activity and runs on the UI thread, because
        // connectAndPublish can be called from another thread.
        runOnUiThread(InitViewsRunnable(this))
    }

    /**
     * Keeps the screen on while the window is shown, then either continues the permission chain or
     * starts the capture once.
     */
    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Each resume without both permissions restarts the chain at the camera request.
        if (!allPermissionsGranted) {
            requestCameraPermission()
        } else if (!viewInitialised) {
            // Runs on a resume once permissions are granted, including the first resume after
            // the permission prompt, unless setup has already run.
            initView(1)
        }
    }

    /**
     * Order matters: setupView creates the views that the phase handlers use, setupFaceDetector
     * prepares the orientation fields and the sensor before the listener is registered, and the
     * timeout and join start before startCall asks the presenter to record.
     */
    fun initView(i: Int) {
        viewInitialised = true
        setupView(i)
        setupFaceDetector()

        obStatusChanged?.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.START))

        initCameraStartOpenVidu()
        // Inicia la llamada
        startCall()

        if (accelerometerPresent) {
            if (null != sensorManager) {
                sensorManager!!.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }

    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * Shared error exit. num tells which path called it: 1 timeout, 2 websocket start failure, 4
     * focus loss, 14 leave rejected by status, 15 leave exception. Every call reports
     * ON_VIDEO_ERROR, and every call except 4 also reports the step as failed to the workflow
     * listener.
     */
    fun stopProcess(isServiceForceLeave: Boolean, num: Int) {


        ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_ERROR)
        Log.e("obtrace", "stopProcess isServiceForceLeave: $isServiceForceLeave")
        Log.e("obtrace", "stopProcess num: $num")
        if (num != 4) {
            ObCore.workflowListener?.onStepFinish(false, ObStep.ObStepType.VIDEO_SELFIE, "there was an unexpected error")
        }
        requestQueue.stop()
        // A forced leave is sent only when isServiceStart is true.
        if (isServiceStart) {
            forceLeave(0)
        }
        if (null != localVideoView) {
            localVideoView!!.clearImage()
            localVideoView!!.release()
        }
        // Removes the pending StartSuccessRunnable so that it cannot run after this teardown.
        if (null != handlerStopService && null != myRunnableStopService) {
            handlerStopService!!.removeCallbacks(myRunnableStopService!!)

        }
        cTimer?.cancel()
        // Stops onWindowFocusChanged from running its teardown again while the activity is
        // closing.
        onPauseBackGround = true


        if (detectionTimer != null) {
            if (detectionTimer != null) {
                detectionTimer!!.cancel()
            }
        }

        if (keepAliveTimer != null) {
            if (keepAliveTimer != null) {
                keepAliveTimer!!.cancel()
            }
        }


        // isServiceForceLeave picks the error code: false reports LOW_VIDEO_BPS (codes 14 and 15)
        // and true reports FACE_SCAN_INTERRUPTED (codes 1, 2 and 4).
        if (null != videoselfiePresenter) {
            if (!isServiceForceLeave) {
                videoselfiePresenter!!.error(
                        ObErrorCode.LOW_VIDEO_BPS.value(), null)
            } else {
                videoselfiePresenter!!.error(
                        ObErrorCode.FACE_SCAN_INTERRUPTED.value(), null)
            }
            videoselfiePresenter!!.releaseCamera()
            videoselfiePresenter!!.finished()
            ObCore.obBAM?.addEvent(ObEvents.FLOW_INTERRUPTION)
        }

        // Calls the base finish directly, so this path skips the overridden finish with its END
        // status, presenter.next and BAM finish.
        super.finish()
    }

    /**
     * Treats losing focus mid-capture as an interruption. If permissions are granted, the phase is
     * not an OK phase and stopProcess has not run, it disconnects the websocket, leaves the
     * session, stops the queue and disconnects the presenter, then calls stopProcess(true, 4).
     * Focus loss during front OK or back OK, and any regained focus, are ignored.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Log.e("obtrace", "onWindowFocusChanged")
        if (!hasFocus) {
            Log.e("obtrace", "if onWindowFocusChanged")
            if (allPermissionsGranted && !alreadyFinish && !onPauseBackGround) run {
                Log.e("obtrace", "if onWindowFocusChanged permiso")

                Log.e("obtrace", "onWindowFocusChanged dentro del if")
                if (cTimer != null) {
                    if (cTimer != null) {
                        cTimer!!.cancel()
                    }
                }
                if (webSocketGood != null) run {
                    //webSocket не равен null
                    Log.e("obtrace", "onWindowFocusChanged webSocket")
                    if (webSocketGood != null) {
                        webSocketGood!!.disconnect()

                    }
                }
                if (sessionGood != null) run {
                    Log.e("obtrace", "onWindowFocusChanged leaveSession")
                    sessionGood!!.leaveSession()

                }
                requestQueue.stop()
                if (null != videoselfiePresenter) {
                    videoselfiePresenter!!.disconnect()
                }
                // Code 4 keeps stopProcess from also reporting a failed step to the workflow
                // listener.
                stopProcess(true, 4)
            }
        }
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Restores the handler, lets the presenter release its resources and disconnect, then
     * unregisters the accelerometer listener.
     */
    override fun onDestroy() {
        // Restores the default uncaught exception handler that was in place when this activity
        // was created.
        Thread.setDefaultUncaughtExceptionHandler(previousUncaughtHandler)
        if (null != videoselfiePresenter) {
            videoselfiePresenter!!.onDestroy()
        }
        if (null != videoselfiePresenter) {
            videoselfiePresenter!!.disconnect()
        }
        unregisterListener()
        super.onDestroy()

    }

    @Synchronized
    override fun onTick(tick: Long) {
        val action: Int

        // Example for 30 s with two sides: ticks 0–11 give 0, 12–14 give 1, 15–26 give 2, 27–29
        // give 3, and 30 or more give 6. With one side: 0–26 give 0 and 27–29 give 1; the back
        // ranges [0,0) and [0,3) are never reached because the front range is checked first, so 30
        // or more give 6.
        if (tick >= 0 && tick < SEPBLAC_FRONT_1) {
            action = 0
        } else if (tick >= SEPBLAC_FRONT_OK_0 && tick < SEPBLAC_FRONT_OK_1) {
            action = 1
        } else if (tick >= SEPBLAC_BACK_0 && tick < SEPBLAC_BACK_1) {
            action = 2
        } else if (tick >= SEPBLAC_BACK_OK_0 && tick < SEPBLAC_BACK_OK_1) {
            action = 3
        } else {
            action = 6
        }


        // Returning on an unchanged phase means evaluateSepblacAction runs once per transition
        // rather than on every tick.
        if (action == this.action) {
            return
        }
        this.action = action

        // The phase handlers touch views, so they run on the UI thread.
        runOnUiThread { evaluateSepblacAction(this@VideoSelfieActivity.action) }
    }

    /**
     * Expiry of the timer task is only logged; the end of the flow is driven by startSuccess and
     * the leave request.
     */
    override fun onExpired() {
        Log.e("obtrace", "onEXpired")
    }

    /**
     * Evaluate sepblac action.
     *
     * @param sepblacAction
     */
    private fun evaluateSepblacAction(sepblacAction: Int) {
        // Prompt phases 0 and 2 set REC mode, the themed mask colour, an optional centre toast and
        // a spoken prompt. OK phases 1 and 3 set CHECK mode, the green mask and green frames.
        // Phase 6 and any other value change nothing. Each branch notifies
        // OBEventsDelegateListener first and then obStatusChanged through executeObEventByCode.
        if (sepblacAction == 0) {
            //FRONT - INICIO
            ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_FRONT_START)
            // Clearing alreadyFinish re-arms the focus-loss teardown for the scanning phase.
            alreadyFinish = false
            executeObEventByCode(0)
            bottomBarFragment!!.setMode(BottomBarMode.REC)
            bottomBarFragment?.setDescription(OBStrings.view.selfieVideo.infoLabel.title.text)
            maskCamera?.setColorStoke(R.attr.colorMask, true)
            maskCamera?.setScanDni(OBConfig.videoSelfieShowDNI)
            // bigToastDurationFront is 60 % of the front phase in milliseconds, for example 7000
            // ms for a 12 s phase.
            if (OBConfig.videoSelfieMessages) {
                viewUtils?.showCenterToast(OBStrings.view.selfieVideo.filterLabel.turnTo.obverse.text, bigToastDurationFront)
            }

            videoselfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.VIDEO_SELFIE_ID_FRONT)
        } else if (sepblacAction == 1) {
            //FRONT - OK
            ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_FRONT_OK)
            // Setting alreadyFinish makes focus loss during this phase harmless.
            alreadyFinish = true

            executeObEventByCode(1)

            bottomBarFragment!!.setMode(BottomBarMode.CHECK)
            bottomBarFragment?.setDescription(OBStrings.view.selfieVideo.infoLabel.success.text)
            maskCamera?.setColorStoke(greenSuccessColor, false)
            maskCamera?.setScanDni(OBConfig.videoSelfieShowDNI)

            rvImage?.setBackgroundResource(R.drawable.view_video_container_face_green)
            imBorderColor?.setImageResource(R.drawable.view_video_container_photo_green)

        } else if (sepblacAction == 2) {
            //BACK - INIT
            ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_BACK_START)
            alreadyFinish = false

            executeObEventByCode(2)

            bottomBarFragment!!.setMode(BottomBarMode.REC)
            bottomBarFragment?.setDescription(OBStrings.view.selfieVideo.infoLabel.turnDocumentSide.text)


            maskCamera?.setColorStoke(R.attr.colorMask, true)

            maskCamera?.setScanDni(OBConfig.videoSelfieShowDNI)
            if (OBConfig.videoSelfieMessages) {
                viewUtils?.showCenterToast(OBStrings.view.selfieVideo.filterLabel.turnTo.reverse.text, bigToastDurationBack)
            }

            rvImage?.setBackgroundResource(R.drawable.view_video_container_face)

            imBorderColor?.setImageResource(R.drawable.view_video_container_photo)

            // With both the GIF and the DNI enabled, the GIF from videoSelfieGifUrl plays, or the
            // bundled flipCard when the URL is empty. After 2500 ms it is replaced by the static
            // back image.
            if (OBConfig.videoSelfieShowGif && OBConfig.videoSelfieShowDNI) {
                imCard!!.visibility = View.VISIBLE

                // Typed Any because Glide's load accepts either a URL string or a resource id.
                val evaluateAction: Any = if (OBConfig.videoSelfieGifUrl.isNotEmpty()) OBConfig.videoSelfieGifUrl else ObStyles.animation.video.flipCard

                Glide.with(this).asGif().load(evaluateAction).listener(EvaluateSepblacActionListener()).into(imCard!!)

                val handler = Handler()
                handler.postDelayed({
                    val resource = resources.getDrawable(ObStyles.animation.video.backFlipCard, null)
                    imCard!!.setImageDrawable(resource)
                    if (!OBConfig.videoSelfieShowImages) {
                        imCard!!.visibility = View.INVISIBLE
                    }
                }, 2500)

            } else if (OBConfig.videoSelfieShowImages) {

                val resource = resources.getDrawable(ObStyles.animation.video.backFlipCard, null)
                imCard!!.setImageDrawable(resource)

                if (!OBConfig.videoSelfieShowImages) {
                    imCard!!.visibility = View.INVISIBLE
                }

            }


            videoselfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.VIDEO_SELFIE_ID_BACK)
        } else if (sepblacAction == 3) {
            //BACK - OK
            ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_BACK_OK)
            alreadyFinish = true

            executeObEventByCode(3)


            bottomBarFragment!!.setMode(BottomBarMode.CHECK)
            bottomBarFragment?.setDescription(facialDataObject?.stylesStringsData?.faceOkText)
            maskCamera?.setColorStoke(greenSuccessColor, false)
            maskCamera?.setScanDni(OBConfig.videoSelfieShowDNI)

            rvImage?.setBackgroundResource(R.drawable.view_video_container_face_green)
            imBorderColor?.setImageResource(R.drawable.view_video_container_photo_green)

        }
    }

    /**
     * Maps phase codes 0–3 to the matching ObStatusInfo state; any other code sends nothing.
     */
    private fun executeObEventByCode(code: Int) {
        when (code) {
            0 -> {
                obStatusChanged?.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.VIDEO_FRONT_START))
            }
            1 -> {
                obStatusChanged?.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.VIDEO_FRONT_OK))
            }
            2 -> {
                obStatusChanged?.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.VIDEO_BACK_START))
            }
            3 -> {
                obStatusChanged?.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.VIDEO_BACK_OK))
            }
        }
    }

    /**
     * Cancels both timers and releases the camera on the UI thread; the activity itself stays
     * open.
     */
    fun onDisconnect() {
        runOnUiThread {
            if (detectionTimer != null) {
                detectionTimer?.cancel()
            }
            if (keepAliveTimer != null) {
                keepAliveTimer?.cancel()
            }
            videoselfiePresenter?.releaseCamera()
        }
    }

    /**
     * requestCode 1001 is the camera request and 1002 the audio request. A camera result always
     * moves on to the audio step, granted or not, so requestRecordAudioPermission sees both
     * outcomes. An empty permissions array, as from a cancelled request, is ignored.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissions.size > 0) {
            // Camera permission request
            if (requestCode == 1001) {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    isPermissionCameraEnable = false
                }
                requestRecordAudioPermission()
            // Audio permission request
            } else if (requestCode == 1002) {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    isPermissionAudioEnable = false
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } else if (isPermissionCameraEnable && isPermissionAudioEnable) {
                // Other request codes reach the base handler only while both permissions are still
                // enabled.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Request camera permission.
     */
    private fun requestCameraPermission() {
        // Camera first, then audio; if the camera is already granted, the chain goes straight to
        // the audio step.
        if (hasCameraPermission()) {
            requestRecordAudioPermission()
        } else {
            requestCamera()
        }

    }

    /**
     * Result of the camera request made through the base class. A denial only clears the flag
     * here; the audio step then ends the screen.
     */
    override fun onRequestCamera(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            requestRecordAudioPermission()

        } else {
            isPermissionCameraEnable = false
        }
    }

    /**
     * Request audio permission.
     */
    private fun requestRecordAudioPermission() {
        // With audio already granted, a denied camera ends the screen with
        // CAMERA_PERMISSION_REJECTED. Otherwise initView runs directly, unless
        // onRequestRecordAudio has already set initVideoPermissions, in which case onResume starts
        // the view.
        if (hasRecordAudioPermission()) {
            if (!isPermissionCameraEnable) {
                ObCore.obBAM?.addEvent(ObEvents.REJECT_PERMISSIONS, "El usuario ha rechazado los permisos de audio")

                if (null != videoselfiePresenter) {
                    videoselfiePresenter!!.error(
                            ObErrorCode.CAMERA_PERMISSION_REJECTED.value(), null)
                }
                if (null != videoselfiePresenter) {
                    videoselfiePresenter!!.sendFinishProcessBAMEvent()
                }
                // Base finish, so no END status is sent and presenter.next is not called.
                super.finish()
            } else if (!initVideoPermissions) {
                allPermissionsGranted = true
                initView(2)
            }
        } else {
            requestRecordAudio()
        }
    }

    /**
     * On success only the flags are set, and the view starts on the next onResume, which sees
     * allPermissionsGranted and !viewInitialised. On failure the error names the camera if it was
     * also denied, otherwise the audio, and the screen closes.
     */
    override fun onRequestRecordAudio(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK && isPermissionCameraEnable) {
            allPermissionsGranted = true
            initVideoPermissions = true

        } else {
            ObCore.obBAM?.addEvent(ObEvents.REJECT_PERMISSIONS, "El usuario ha rechazado los permisos de audio")

            if (null != videoselfiePresenter) {
                if (isPermissionCameraEnable) {
                    videoselfiePresenter!!.error(
                            ObErrorCode.AUDIO_PERMISSION_REJECTED.value(), null)
                } else {
                    videoselfiePresenter!!.error(
                            ObErrorCode.CAMERA_PERMISSION_REJECTED.value(), null)
                }

            }
            if (null != videoselfiePresenter) {
                videoselfiePresenter!!.sendFinishProcessBAMEvent()
            }
            super.finish()
        }
    }

    /**
     * Start Videos API.
     */
    private fun startCall() {

        // The presenter begins recording; onStartRec is expected to be called back once recording
        // is running.
        if (null != videoselfiePresenter) {
            videoselfiePresenter!!.startRec()
        }
    }

    /**
     * Dismiss Snackbar.
     */
    private fun dismissSnackbar() {
        // Both checks test the same field; the snackbar is hidden only when it exists.
        if (null != stateSnackbar && null != stateSnackbar) {
            stateSnackbar!!.hide()
        }
    }

    /**
     * Show Face Guide.
     */
    private fun showGuide() {
        // The guide overlay is shown only when both the overlay and the camera mask have been
        // found.
        if (null != mGraphicOverlay && null != maskCamera) {
            mGraphicOverlay?.visibility = View.VISIBLE
        }
    }

    /**
     * Dismiss face guide.
     */
    private fun dismissGuide() {
        if (null != mGraphicOverlay && null != maskCamera) {
            mGraphicOverlay?.visibility = View.INVISIBLE
        }
    }

    /**
     * Update deviceDetected state.
     *
     * @param state
     */
    private fun updateDeviceStateKotlin(state: DeviceState?) {
        // Runs on the UI thread and does nothing when the state equals globalState or when
        // onPauseImage is set. UP and DOWN show the configured text in the centre toast, hide the
        // guide and play a voice prompt. RECT clears the toast and shows the guide. Every applied
        // state clears the face countdown and resets faceState.
        runOnUiThread {
            if (state != globalState && !onPauseImage) {
                when (state) {
                    DeviceState.UP -> {
                        startCountDown = false
                        hideCountDownTimerFace()
                        val upDevice = facialDataObject?.stylesStringsData?.liftDeviceText
                        showCenterToast(upDevice)
                        dismissSnackbar()
                        dismissGuide()
                        faceState = FaceState.NO_DETECTION

                        videoselfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.DOWN_DEVICE)
                    }
                    DeviceState.DOWN -> {
                        startCountDown = false
                        hideCountDownTimerFace()
                        val downDevice = facialDataObject?.stylesStringsData?.takeDownDeviceText
                        showCenterToast(downDevice)
                        dismissSnackbar()
                        dismissGuide()
                        faceState = FaceState.NO_DETECTION
                        videoselfiePresenter?.speechVoice(SpeechSynthesizer.VoiceStep.RAISE_DEVICE)
                    }
                    DeviceState.RECT -> {
                        startCountDown = false
                        hideCountDownTimerFace()
                        dismissCenterToast()
                        dismissSnackbar()
                        showGuide()
                        faceState = FaceState.NO_DETECTION
                    }
                    else -> {
                    }
                }
                // globalState is updated only after the UI change, so repeated posts of the same
                // state do nothing.
                globalState = state
            }
        }
    }

    /**
     * Hide count down timer.
     */
    private fun hideCountDownTimerFace() {

        if (null != tvCountdown) {
            tvCountdown!!.text = ""
        }
    }

    /**
     * Update count down timer.
     */
    fun countDownTimerFace(countdown: Int) {
        // A non-zero value is shown with the scale animation restarted from the beginning; 0
        // clears the text.
        runOnUiThread {
            if (countdown != 0) {
                val animation1 = AnimationUtils.loadAnimation(baseContext, R.anim.scale)
                animation1.reset()

                if (null != tvCountdown) {
                    tvCountdown!!.clearAnimation()
                }

                if (null != tvCountdown) {
                    tvCountdown!!.text = countdown.toString()
                }
                if (null != tvCountdown) {
                    tvCountdown!!.startAnimation(animation1)
                }

            } else {
                if (null != tvCountdown) {
                    tvCountdown!!.text = ""
                }
            }

        }
    }

    /**
     * Show center toast.
     *
     * @param text
     */
    private fun showCenterToast(text: String?) {
        toastOverlayText?.text = text
        if (null != toastOverlay) {
            toastOverlay?.visibility = View.VISIBLE
        }

    }

    /**
     * Dismiss center toast.
     */
    private fun dismissCenterToast() {
        if (null != toastOverlay) {
            toastOverlay?.visibility = View.INVISIBLE
        }

    }

    /**
     * Called once recording runs: it hides the progress, starts the phase timer from tick 0 and
     * sends a keep-alive every second with no initial delay. stopProcess, finishService and
     * onDisconnect cancel both timers; verificationSuccess cancels only the keep-alive.
     */
    fun onStartRec() {

        dismissProgress()
        startDetectionTimers()

        keepAliveTimer = Timer()
        keepAliveTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (null != videoselfiePresenter) {
                    videoselfiePresenter!!.keepAlive()
                }
            }
        }, 0, 1000)
    }

    /**
     * Start face detection timers.
     */
    private fun startDetectionTimers() {
        detectionTimer = Timer()

        // The task is given the configured duration, and its ticks feed onTick once per second.
        val task = ObTimerTask(OBConfig.videoSelfieDurationInSeconds, this)
        obTimerTask = task
        detectionTimer?.schedule(task, 0, 1000)
    }

    /**
     * Unregister listener.
     */
    fun unregisterListener() {
        // Mirrors registration: the listener is removed only when an accelerometer was found.
        if (accelerometerPresent) {
            if (null != sensorManager) {
                sensorManager!!.unregisterListener(accelerometerListener)
            }
        }
    }

    /**
     * Verification success.
     */
    fun verificationSuccess() {
        // When interacting with SaaS, only the keep-alive stops. Otherwise the bar switches to
        // CHECK and ends with faceOkText, which replaces the success label set on the line just
        // before.
        runOnUiThread {
            dismissProgress()
            if (!interactWithSaas) {
                bottomBarFragment?.setMode(BottomBarMode.CHECK)
                bottomBarFragment?.setDescription(OBStrings.view.selfieVideo.infoLabel.success.text)
                bottomBarFragment?.setDescription(facialDataObject?.stylesStringsData?.faceOkText)
            } else if (keepAliveTimer != null) {
                keepAliveTimer?.cancel()
            }
        }

    }

    @Synchronized
    fun successFaceDetection() {
        // Stops orientation checks once a face is confirmed; only initView registers the listener
        // again.
        runOnUiThread {
            dismissCenterToast()
            if (accelerometerPresent) {
                if (null != sensorManager) {
                    sensorManager!!.unregisterListener(accelerometerListener)
                }

            }
        }
    }

    /**
     * Set mode percent.
     */
    fun setModePercent() {
        // Posts to the UI thread so that the presenter can call it from any thread.
        runOnUiThread {
            bottomBarFragment!!.setMode(BottomBarMode.PERCENT)
        }

    }

    /**
     * Show toast low bps.
     */
    fun showToastLowBps() {
        // Shows the configured low bandwidth text; a null text gives an empty toast.
        runOnUiThread {
            Toast.makeText(this@VideoSelfieActivity, facialDataObject?.stylesStringsData?.lowBPSAlert, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the help container is handled; the BAM click event is recorded before the help is
     * shown.
     */
    override fun onClick(v: View) {
        val viewId = v.id
        // Boton Help
        if (viewId == R.id.icon_help_bar_container) {
            ObCore.obBAM?.addEvent(ObEvents.BUTTON_CLICK, ObBamButton.OPEN_HELP_BUTTON.type())
            if (null != helpFragment) {
                helpFragment!!.show()
            }
        }
    }

    /**
     * The fragment goes into fl_help; its show and dismiss callbacks pause and resume the phase
     * timer.
     */
    private fun loadHelpFragment(stepType: ObStep.ObStepType) {
        helpFragment = HelpFragment.newInstance(stepType)
        loadFragment(helpFragment!!, R.id.fl_help)
    }

    /**
     * The fragment goes into fl_bottom_bar; the phase handlers then change its mode and
     * description.
     */
    private fun loadBottomBarFragment(mode: BottomBarMode, bottomBarItem: BottomBarItem) {
        bottomBarFragment = BottomBarFragment.newInstance(mode, bottomBarItem)
        loadFragment(bottomBarFragment!!, R.id.fl_bottom_bar)
    }

    /**
     * On show.
     */
    override fun onShow() {
        // Pausing the timer task while help is visible keeps the phases from advancing behind the
        // help screen.
        if (null != obTimerTask && null != obTimerTask) {
            obTimerTask!!.pause()
        }
    }

    /**
     * On dismiss.
     */
    override fun onDismiss() {
        if (null != obTimerTask && null != obTimerTask) {
            obTimerTask?.resume()
        }
    }

    /**
     * Update percent.
     *
     * @param percentage
     */
    fun updatePercent(percentage: Int) {
        // Unlike setModePercent, this does not post to the UI thread, so callers need to be on it
        // already.
        bottomBarFragment?.updatePercent(percentage)
    }

    /**
     * Set mode check.
     */
    fun setModeCheck() {
        bottomBarFragment?.setMode(BottomBarMode.CHECK)
        bottomBarFragment?.setDescription(facialDataObject?.stylesStringsData?.faceOkText)
    }

    /**
     * Success exit reached from finishService: it sends END, lets the presenter move to the next
     * step and closes the BAM screen. Error exits call the base finish to skip these steps.
     */
    override fun finish() {
        Log.e("obtrace", "finish(): ")
        obStatusChanged?.onStatusChanged(ObStatusInfo(obStepType, ObStatusInfo.State.END))

        videoselfiePresenter?.next()

        ObCore.obBAM?.finish(ObScreen.VIDEO_CAPTURE)

        super.finish()
    }

    /**
     * Marks the presenter as finished and disconnects it; the activity is not finished here.
     */
    override fun onClickBack() {
        if (null != videoselfiePresenter) {
            videoselfiePresenter!!.setFinish(true)
        }
        if (null != videoselfiePresenter) {
            videoselfiePresenter!!.disconnect()
        }
    }

    /**
     * Join button pressed.
     */
    override fun joinButtonPressed() {
        // Each request uses a new ServiceController and the shared requestQueue, so it stops being
        // served once the queue is stopped.
        val serviceController = ServiceController()

        serviceController.getRecodingStepJoin(requestQueue, JoinButtonPressedListener(this))
    }

    /**
     * Start rec button pressed.
     */
    override fun startRecButtonPressed() {
        // StartRecButtonPressedListener receives the reply from the server.
        val serviceController = ServiceController()

        serviceController.getRecodingStepStart(requestQueue, StartRecButtonPressedListener(this))
    }

    /**
     * A refused join reports FACE_CHANNEL_CONNECTION_ERROR, sends the BAM finish event and closes
     * the screen through the base finish.
     */
    override fun onJoinRefused() {
        videoselfiePresenter?.error(ObErrorCode.FACE_CHANNEL_CONNECTION_ERROR.value(), null)
        videoselfiePresenter?.sendFinishProcessBAMEvent()
        super.finish()
    }

    /** The server started recording. */
    override fun onRecordingStarted() {
        // The server reply that recording has started takes the same path as startSuccess.
        startSuccess()
    }

    /**
     * Start success.
     */
    fun startSuccess() {

        // Lets the presenter know that recording started, cancels the overall timeout, and
        // schedules StartSuccessRunnable after exactly the configured duration, for example 30 000
        // ms for 30 s.
        if (null != videoselfiePresenter) {
            videoselfiePresenter!!.onStartRecSuccess()
        }

        if (cTimer != null) {
            if (cTimer != null) {
                cTimer!!.cancel()
            }
        }

        myRunnableStopService = StartSuccessRunnable(this)
        // handlerStopService is a companion field, so it usually already exists; it is created
        // again only after the timeout path has set it to null.
        if (handlerStopService == null) {
            handlerStopService = Handler()
        }


        if (null != handlerStopService && null != myRunnableStopService) {
            handlerStopService!!.postDelayed(myRunnableStopService!!, (OBConfig.videoSelfieDurationInSeconds * 1000).toLong())
        }

    }

    /**
     * Stop rec button pressed.
     */
    fun stopRecButtonPressed() {

        // StopRecButtonListener receives the reply to the stop request.
        val serviceController = ServiceController()
        serviceController.getRecodingStepStop(requestQueue, StopRecButtonListener(this))
    }

    /**
     * Leave button pressed.
     *
     * @param i
     */
    override fun leaveButtonPressed(i: Int) {
        // Sends transactionData with the leave request. A success, or a failure with status 200,
        // 404 or 506, or any failure once isFinish is set, counts as done and calls finishService.
        // Any other status stops with code 14, and an exception stops with code 15 unless the flow
        // has already finished.
        Log.e("obtrace", "leaveButtonPressed(): $i")

        val serviceController = ServiceController()
        serviceController.getLeave(transactionData, object : ServiceControllerListener.ListenerLeave {
            override fun onListenerLeaveSuccess(result: String) {
                Log.e("obtrace", "leaveButtonPressed onListenerLeaveSuccess: $result")
                finishService()
            }

            @Throws(IOException::class)
            override fun onListenerLeaveConnectionFailure(result: HttpURLConnection) {

                Log.e("obtrace", "leaveButtonPressed onListenerLeaveConnectionFailure: $result")
                // Reading responseCode can throw IOException, which is declared on this callback.
                val statusCode = result.responseCode
                if (statusCode == 200 || statusCode == 404 || statusCode == 506 || isFinish) {
                    //terminamos el servicio
                    finishService()
                } else {
                    stopProcess(false, 14)
                }

            }

            override fun onListenerLeaveExceptionFailure(exception: Exception) {
                Log.e("obtrace", "leaveButtonPressed onListenerLeaveExceptionFailure: $exception")
                if (!isFinish) {
                    stopProcess(false, 15)
                }
            }
        })
    }

    /**
     * Finish service.
     */
    fun finishService() {
        // Reports the upload and the successful step before tearing down.
        ObCore.OBEventsDelegateListener?.currentEvent(OBEventsDelegate.CurrentEvent.ON_VIDEO_SELFIE_UPLOADED)

        ObCore.workflowListener?.onStepFinish(true, ObStep.ObStepType.VIDEO_SELFIE, null)

        // Set before the timers are cancelled, so a late timeout or leave exception does not stop
        // the process.
        isFinish = true
        if (cTimer != null) {
            cTimer!!.cancel()
            cTimer = null
        }
        detectionTimer?.cancel()
        keepAliveTimer?.cancel()
        Log.e("obtrace", "finishService: $isFinish")
        // Errors during teardown are only logged. The presenter disconnect in finally always runs,
        // and finish() then takes the overridden success path.
        try {
            requestQueue.stop()

            if (null != localVideoView) {
                localVideoView!!.clearImage()
                localVideoView!!.release()
            }
            if (null != handlerStopService && null != myRunnableStopService) {
                handlerStopService!!.removeCallbacks(myRunnableStopService!!)
            }
        } catch (ex: Exception) {
            if (dobLog != null) {
                dobLog?.error(TAG, ex.toString())
            }
        } finally {
            if (null != videoselfiePresenter) {
                videoselfiePresenter!!.disconnect()
            }
        }

        finish()
    }

    /**
     * Force leave.
     */

    fun forceLeave(i: Int) {

        // The index i is only logged; ForceLeaveListener receives the result of the forced leave.
        Log.e("obtrace", "foceleave: $i")
        val serviceController = ServiceController()
        serviceController.getForzeLeave(transactionData, ForceLeaveListener())

    }


    /**
     * CallBack del WebSocket
     */

    override fun onStateChanged(websocket: WebSocket, newState: WebSocketState) {
        // The websocket callbacks below only log; connection state, frames and errors do not
        // change the flow.
        Log.d("obtrace", "onStateChanged websocket: ")
    }

    override fun onConnectError(websocket: WebSocket, cause: WebSocketException) {
        Log.d("obtrace", "onConnectError")
    }

    override fun onDisconnected(websocket: WebSocket, serverCloseFrame: WebSocketFrame,
                                clientCloseFrame: WebSocketFrame, closedByServer: Boolean) {
        Log.d("obtrace", "onDisconnected")
    }

    override fun onFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onFrame")
    }

    override fun onContinuationFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onContinuationFrame")
    }

    override fun onTextFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onTextFrame")
    }

    override fun onBinaryFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onBinaryFrame")
    }

    override fun onCloseFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onCloseFrame")
    }

    override fun onPingFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onPingFrame")
    }

    override fun onPongFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onPongFrame")
    }

    override fun onTextMessage(websocket: WebSocket, data: ByteArray) {
        Log.d("obtrace", "onTextMessage")
    }

    override fun onBinaryMessage(websocket: WebSocket, binary: ByteArray) {
        Log.d("obtrace", "onBinaryMessage")
    }

    override fun onSendingFrame(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onSendingFrame")
    }

    override fun onFrameSent(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onFrameSent")
    }

    override fun onFrameUnsent(websocket: WebSocket, frame: WebSocketFrame) {
        Log.d("obtrace", "onFrameUnsent")
    }

    override fun onThreadCreated(websocket: WebSocket, threadType: ThreadType, thread: Thread) {
        Log.d("obtrace", "onThreadCreated")
    }

    override fun onThreadStarted(websocket: WebSocket, threadType: ThreadType, thread: Thread) {
        Log.d("obtrace", "onThreadStarted")
    }

    override fun onThreadStopping(websocket: WebSocket, threadType: ThreadType, thread: Thread) {
        Log.d("obtrace", "onThreadStopping")
    }

    override fun onError(websocket: WebSocket, cause: WebSocketException) {
        Log.d("obtrace", "onError")
    }

    override fun onFrameError(websocket: WebSocket, cause: WebSocketException, frame: WebSocketFrame) {
        Log.d("obtrace", "onFrameError")
    }

    override fun onMessageError(websocket: WebSocket, cause: WebSocketException, frames: List<WebSocketFrame>) {
        Log.d("obtrace", "onMessageError")
    }

    override fun onMessageDecompressionError(websocket: WebSocket, cause: WebSocketException, compressed: ByteArray) {
        Log.d("obtrace", "onMessageDecompressionError")
    }

    override fun onTextMessageError(websocket: WebSocket, cause: WebSocketException, data: ByteArray) {
        Log.d("obtrace", "onTextMessageError")
    }

    override fun onSendError(websocket: WebSocket, cause: WebSocketException, frame: WebSocketFrame) {
        Log.d("obtrace", "onSendError")
    }

    override fun onUnexpectedError(websocket: WebSocket, cause: WebSocketException) {
        Log.d("obtrace", "onUnexpectedError")
    }

    override fun handleCallbackError(websocket: WebSocket, cause: Throwable) {
        Log.d("obtrace", "handleCallbackError")
    }

    override fun onSendingHandshake(websocket: WebSocket, requestLine: String, headers: List<Array<String>>) {
        Log.d("obtrace", "onSendingHandshake")
    }


    /**
     * CallBack del CustomListener
     */

    override fun sessionStarted() {
        // Session start is only logged; the camera and websocket were already started by
        // connectAndPublish.
        Log.i(TAG, "sessionStartedEvent: ")
    }

    override fun onProgressUpdate(vararg progress: Void) {
        Log.d("obtrace", "onProgressUpdate")
    }

    /**
     * Only place where the webSocketGood field is assigned; until then iceCandidateEvent ignores
     * every candidate.
     */
    override fun setWebSocket(webSocket: CustomWebSocketGood) {
        Log.d("obtrace", "setWebSocket webSocket: $webSocket")
        webSocketGood = webSocket
    }


    /**
     * CallBack del EvenetManager
     */

    @Throws(JSONException::class)
    override fun iceCandidateEvent(params: JSONObject) {
        // The keys sdpMid, sdpMLineIndex and candidate are required; getString and getInt throw
        // JSONException when one is missing, and the exception reaches the caller.
        Log.d("obtrace", "iceCandidateEvent params: $params")

        val sdpMid = params.getString("sdpMid")
        val sdpMLineIndex = params.getInt("sdpMLineIndex")
        val sdp = params.getString("candidate")
        val candidate = IceCandidate(sdpMid, sdpMLineIndex, sdp)

        if (webSocketGood != null) {
            //webSocket не равен null
            var connection: ParticipantGood? = null
            // Only candidates whose senderConnectionId equals the local participant's connection
            // id are handled; all others are dropped.
            val senderConnectionId = params.getString("senderConnectionId")
            if (webSocketGood!!.session.localParticipant.connectionId
                            .equals(senderConnectionId)) {
                connection = webSocketGood!!.session.localParticipant as ParticipantGood
            }

            if (connection != null) { //Connection не равен null
                val peerConnection = connection.peerConnection
                val signalingState = peerConnection.signalingState()
                if (signalingState != null) { //signalingState не равен null
                    // CLOSED drops the candidate. STABLE adds it at once if the remote description
                    // is set and queues it otherwise. Any other state, or a null state, falls
                    // through and queues it in iceCandidateList.
                    when (signalingState) {
                        PeerConnection.SignalingState.CLOSED -> {
                            Log.e("saveIceCandidate error", "PeerConnection object is closed")
                            return
                        }
                        PeerConnection.SignalingState.STABLE -> {
                            if (peerConnection.remoteDescription != null) {
                                connection.peerConnection.addIceCandidate(candidate)
                            } else {
                                connection.iceCandidateList.add(candidate)
                            }
                            return
                        }
                        else -> {
                        }
                    }
                }
                connection.iceCandidateList.add(candidate)
            }
        }
    }

    /**
     * Participant and recording events from the server are only logged here.
     */
    override fun participantJoinedEvent(params: JSONObject) {
        Log.d("obtrace", "participantJoinedEvent")
    }

    override fun participantPublishedEvent(params: JSONObject) {
        Log.d("obtrace", "participantPublishedEvent")
    }

    override fun participantLeftEvent(params: JSONObject) {
        Log.d("obtrace", "participantLeftEvent")
    }

    override fun recordingStartedEvent(params: JSONObject) {
        Log.d("obtrace", "recordingStartedEvent")
    }

    override fun recordingStoppedEvent(params: JSONObject) {
        Log.d("obtrace", "recordingStoppedEvent")
    }

    override fun sendMessageEvent(params: JSONObject) {
        Log.d("obtrace", "sendMessageEvent")
    }

    override fun streamPropertyChanged(params: JSONObject) {
        Log.d("obtrace", "streamPropertyChanged")
    }

    override fun filterEventDispatched(params: JSONObject) {
        Log.d("obtrace", "filterEventDispatched")
    }

    override fun mediaError(params: JSONObject) {
        Log.d("obtrace", "mediaError")

    }

    override fun undefined(method: String, params: JSONObject) {
        Log.d("obtrace", "undefined")
    }

    /**
     * Holds the phase timings, the timeout length, the orientation debounce and the stop-service
     * handler, all shared by every instance of this activity.
     */
    companion object {
        private val TAG = "VideoSelfieActivity"
        const val FACIAL_DATA_OBJECT = "facial_data_object"


        /**
         * These named values match the phase numbers used by onTick and evaluateSepblacAction: 0
         * front prompt, 1 front OK, 2 back prompt, 3 back OK, 4 waiting for face, 6 finished.
         */
        private val ACTION_NONE = -1
        private val FINISH = 6
        private val WAITING_FACE = 4

        private val PROMT_DOC_FRONT = 0
        private val PROMT_DOC_BACK = 2


        private val DOC_FRONT_OK = 1
        private val DOC_BACK_OK = 3
        private val FACE_OK = 5



        private val TIMER_INTERVAL = 1000

        /**
         * Duration
         */
        // TIEMPO DE VIDEO selfie y secciones


        private var showDniFrontSuccessStepDuration: Int = 0
        private var showDniBackSuccessStepDuration: Int = 0
        var showDniFrontStepDuration: Int = 0
        var showDniBackStepDuration: Int = 0

        /**
         * Runs once when the class is initialised, reading OBConfig at that moment. Example for 30
         * s: each success phase lasts 3 s; with two sides, front and back last 12 s each, and with
         * one side the front lasts 27 s and the back 0.
         */
        init {
            showDniFrontSuccessStepDuration = (OBConfig.videoSelfieDurationInSeconds * 0.1).toInt()
            showDniBackSuccessStepDuration = (OBConfig.videoSelfieDurationInSeconds * 0.1).toInt()
            // Truncation to Int drops fractions: for 25 s with one side, the front gets 22 s (from
            // 22.5) and each success phase gets 2 s.
            showDniFrontStepDuration = (if (OBConfig.videoSelfieTwoSides) OBConfig.videoSelfieDurationInSeconds * 0.4 else OBConfig.videoSelfieDurationInSeconds * 0.9).toInt()
            showDniBackStepDuration = if (OBConfig.videoSelfieTwoSides) (OBConfig.videoSelfieDurationInSeconds * 0.4).toInt() else 0
        }

        /**
         * Placeholder that initCameraStartOpenVidu replaces before cTimer is built.
         */
        private var MAX_TIMER_STOP_PROCESS: Long = 48000

        private val INTERVAL_TIMER_STOP_PROCESS: Long = 1000 // 1 seconds

        private val OPENVIDU_URL = "https://openvidu.example:4443"

        /**
         * Sepblac duration.
         */
        private val SEPBLAC_FRONT_0 = 0
        /**
         * Each boundary pair forms a half-open range [start, end) checked by onTick, and each
         * phase begins where the previous one ends.
         */
        private val SEPBLAC_FRONT_1 = SEPBLAC_FRONT_0 + showDniFrontStepDuration


        private val SEPBLAC_FRONT_OK_0 = SEPBLAC_FRONT_1
        private val SEPBLAC_FRONT_OK_1 = SEPBLAC_FRONT_OK_0 + showDniFrontSuccessStepDuration

        private val SEPBLAC_BACK_0: Int
        private val SEPBLAC_BACK_1: Int


        private val SEPBLAC_BACK_OK_0: Int
        private val SEPBLAC_BACK_OK_1: Int


        init {
            // With a single side the back ranges start at 0, so the front range, which onTick
            // checks first, always wins over them.
            SEPBLAC_BACK_0 = if (OBConfig.videoSelfieTwoSides) SEPBLAC_FRONT_OK_1 else 0
            SEPBLAC_BACK_1 = SEPBLAC_BACK_0 + showDniBackStepDuration

            SEPBLAC_BACK_OK_0 = SEPBLAC_BACK_1
            SEPBLAC_BACK_OK_1 = SEPBLAC_BACK_OK_0 + showDniBackSuccessStepDuration
        }

        /**
         * toast Duration.
         */
        private val bigToastDurationFront = (showDniFrontStepDuration.toFloat() * 0.6).toInt() * 1000 //durante el 60% del tiempo

        /**
         * Example: a 12 s back phase gives (7.2 truncated to 7) × 1000 = 7000 ms; with one side
         * the back duration is 0, so this is 0.
         */
        private val bigToastDurationBack = (showDniBackStepDuration * 0.6).toInt() * 1000 //durante el 60% del tiempo

        /**
         * Max ticks to change state.
         */
        private val maxTicksToChangeState = 3
        /**
         * The start value of 5 only affects the first reading, since any different state resets it
         * to 0.
         */
        private var changeStateTicks = 5


        /**
         * Created when the companion is initialised; the timeout path sets it to null and
         * startSuccess creates it again.
         */
        var handlerStopService: Handler? = Handler()
    }
}
