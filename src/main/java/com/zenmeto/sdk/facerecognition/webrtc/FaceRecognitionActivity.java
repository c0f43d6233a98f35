/*
 * Runs a selfie capture over a WebRTC call: the front camera streams to a signalling room for
 * recording while local face detection grabs a still frame, and a countdown walks the user through
 * timed document-front, document-back and face steps. onCreate builds the EGL context, views,
 * renderer and signalling client. onResume obtains camera and audio permission and then startCall
 * joins the room. Signalling and ICE callbacks set up the peer connection, and once ICE connects,
 * recording starts and the countdown and keep-alive timers run until onTick's verify step stops
 * recording. Verification then ends the screen or uploads the selfie through SaasPresenter. Every
 * failure path leaves through finishWithResult, whose finished flag lets only the first result
 * code stand.
 */
package com.zenmeto.sdk.facerecognition.webrtc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeto.R;
import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.bam.BAM;
import com.zenmeto.sdk.bam.BAMScreens;
import com.zenmeto.sdk.bam.BamButton;
import com.zenmeto.sdk.bam.BamDocumentType;
import com.zenmeto.sdk.bam.BamTypes;
import com.zenmeto.sdk.cardio.AudioManagerHelper;
import com.zenmeto.sdk.cardio.DirectRtcClient;
import com.zenmeto.sdk.cardio.FrameConverter;
import com.zenmeto.sdk.cardio.HelpTipsAdapter;
import com.zenmeto.sdk.cardio.IpRtcClient;
import com.zenmeto.sdk.cardio.PeerConnectionClient;
import com.zenmeto.sdk.cardio.RtcClient;
import com.zenmeto.sdk.cardio.RtcEventsObserver;
import com.zenmeto.sdk.customviews.MaskCamera;
import com.zenmeto.sdk.customviews.ObButton;
import com.zenmeto.sdk.customviews.ObProgressIndeterminate;
import com.zenmeto.sdk.customviews.ObProgressPercent;
import com.zenmeto.sdk.customviews.ObSnackbar;
import com.zenmeto.sdk.exceptions.IdentificationNotFoundException;
import com.zenmeto.sdk.exceptions.ObEventsListenerNotInstancedException;
import com.zenmeto.sdk.facerecognition.gvision.camera.GraphicOverlay;
import com.zenmeto.sdk.facerecognition.webrtc.camera.CameraPreview;
import com.zenmeto.sdk.listeners.FaceDetectEvent;
import com.zenmeto.sdk.model.CountdownTask;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.ResultsResponse;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.mvp.SaasMVP;
import com.zenmeto.sdk.mvp.SaasPresenter;
import com.zenmeto.sdk.utils.ObStrings;
import com.zenmeto.sdk.utils.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

/**
 * Class used to realize the selfie capture face recognition
 */
public class FaceRecognitionActivity extends BaseActivity implements PeerConnectionClient.PeerConnectionEvents, RtcClient.RtcClientEvents, FaceDetectEvent, CountdownTask.CountdownListener, SaasMVP.View, View.OnClickListener {

    private static final String TAG = "FaceRecognitionActivity";

    /**
     * These bounds are read from Session when the screen is created, so each session's durations
     * count.
     */
    private final int frontStepEnd = Session.get().getShowDniFrontStepDuration();
    /**
     * The four phases take back-to-back half-open ranges of the countdown value. For example, with
     * durations 5, 2, 5 and 2 the ranges are [0,5) front step, [5,7) front success, [7,12) back
     * step and [12,14) back success; onTick treats any value outside them as the face phase.
     */
    private final int frontSuccessStart = frontStepEnd;
    private final int frontSuccessEnd = frontSuccessStart + Session.get().getShowDniFrontSuccessStepDuration();
    private final int backStepStart = frontSuccessEnd;
    private final int backStepEnd = backStepStart + Session.get().getShowDniBackStepDuration();
    private final int backSuccessStart = backStepEnd;
    private final int backSuccessEnd = backSuccessStart + Session.get().getShowDniBackSuccessStepDuration();

    /**
     * The duration is cut to a whole number before the multiply by 1000. For example, 5 gives 3.0
     * and 3000 ms, while 7 gives 4.2, truncated to 4, and 4000 ms rather than 4200.
     */
    private final int frontGuideToastMs = (int) ((float) Session.get().getShowDniFrontStepDuration() * 0.60) * 1000;
    private final int backGuideToastMs = (int) ((float) Session.get().getShowDniBackStepDuration() * 0.60) * 1000;

    // controls
    private ImageView backButton;
    /**
     * Disabled during each help show or hide animation so that a second tap cannot start an
     * overlapping toggle.
     */
    private FrameLayout helpButtonContainer;

    private ImageView infoIcon;
    private ImageView percentIcon;

    private TextView guideText;

    private ObProgressIndeterminate progressIndicator;

    /**
     * Slides down over the camera while shown; the countdown is paused for as long as it is
     * visible.
     */
    private FrameLayout helpLayout;

    private MaskCamera maskCamera;

    private RelativeLayout bottomInfoBar;
    private RelativeLayout bottomPercentBar;

    private ObProgressPercent percentProgress;

    private TextView percentText;

    private TextView percentGuideText;

    /**
     * Holds whichever modal dialog is current: "connecting" from startCall, then "verifying video"
     * from the face-verify step. The cancel calls in onStartRecording and the verification
     * callbacks act on whichever one the field refers to at that moment.
     */
    private ProgressDialog progressDialog3;

    // --------RTC----------///////
    private final RtcEventsObserver captureObserver = new RtcEventsObserver();
    /**
     * Pointed at videoView in initRtcClient and detached again in releaseResources before the view
     * is released.
     */
    private final RtcEventsObserver renderObserver = new RtcEventsObserver();

    /**
     * Chosen in initRtcClient from the shape of the room id, and set to null by releaseResources.
     * Every use checks it for null, because signalling callbacks can still arrive after a release.
     */
    private RtcClient rtcClient;
    private RtcClient.ConnectionParams connectionParams;
    private PeerConnectionClient.PeerConnectionParams rtcParams;
    /**
     * Set to null once released. The remote SDP and ICE handlers check it and log instead of
     * acting.
     */
    private PeerConnectionClient peerConnectionClient = null;
    /**
     * Kept from onConnectedToRoom so that later SDP callbacks know whether this side is the
     * initiator (send offer) or the answerer.
     */
    private RtcClient.SignalingParams signalingParams;
    private AudioManagerHelper audioManager = null;
    private final List<VideoRenderer.Callbacks> renderers = new ArrayList<>();
    private EglBase eglBase;
    private CameraPreview videoView;
    /**
     * Read from the launching intent. When true, a verified capture is uploaded here instead of
     * simply finishing; see onVerificationOk.
     */
    private boolean interactWithSaas = false;
    /**
     * True only between ICE connecting and disconnecting. The bitrate checks in
     * onPeerConnectionStatsReady do nothing while it is false.
     */
    private boolean connected;
    /**
     * Built by saveResultAndFinish with the captured HD image, and read back in onVerificationOk
     * to get the bitmap for upload.
     */
    private Intent resultIntent;
    /**
     * Taken when the room connection starts, so that the ICE and call-connected logs can report
     * the delay in milliseconds.
     */
    private long callStartTime;
    /**
     * Gates both onPause teardown and the choice in onResume between asking for permissions and
     * starting the call.
     */
    private boolean audioPermissionGranted = false;
    /**
     * Captured as this activity instance is constructed, before any code here runs.
     */
    private final Thread.UncaughtExceptionHandler previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Set to the base64 length of the selfie, so the upload progress counts in base64 characters.
     */
    private int maxProgress = 100;

    /**
     * Kept as a double so that updateProgress can work out a fractional percentage before
     * truncating.
     */
    private double progress = 0;

    private GraphicOverlay faceOverlay;

    private int greenColor;

    /**
     * Number of consecutive stats reports below 500 kbps. It is reset by any report at or above
     * that rate and ends the call once it passes 12.
     */
    private int lowBpsCount;

    /**
     * Counts low reports since the last low-bitrate warning. A good report does not reset it.
     */
    private int bpsCheckCount;

    private Timer videoTimer;

    /**
     * Countdown that drives onTick and onExpired through this activity as its CountdownListener.
     * The help screen pauses and resumes it.
     */
    private CountdownTask videoTimeoutTask;

    /**
     * Despite its name, this timer sends keep-alive messages to the signalling client every second
     * while recording. It is cancelled before upload and in stopAll.
     */
    private Timer uploadTimer;

    /**
     * Latched by finishWithResult so that later failure callbacks cannot overwrite the first
     * result code or finish twice.
     */
    private boolean finished = false;

    /**
     * Starts at -1, a value no step uses, so the first tick always draws a step.
     */
    private int currentStep = -1;

    /**
     * Set before releaseResources in the upload path. isFaceReady stays true after videoView has
     * been released and nulled.
     */
    private boolean faceCaptured = false;

    /**
     * Kept in a field so that the catch branch in onPeerConnectionStatsReady can still log the
     * last good value.
     */
    private int currentKbps;

    private ObStrings strings;

    /**
     * The order of the setup calls matters: initVideoRenderer needs both the EGL context created
     * just before and the videoView found by initViews, and initRtcClient points the render
     * observer at that same videoView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facial_scan_rtc);

        strings = new ObStrings(this);

        BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA, BAMScreens.CAPTURA_FACIAL.value());
        BAM.sendEvent(BamTypes.INICIO_PROCESO_FACIAL, null);
        BAM.sendEvent(BamTypes.INICIO_PROCESO_VIDEO, null);

        // Defaults to false when the extra is absent, which makes the verified capture finish
        // locally without an upload.
        interactWithSaas = getIntent().getBooleanExtra("interactWithSaas", false);

        connected = false;
        signalingParams = null;

        String selfiePath = getCacheDir() + "/selfie.jpg";

        // Create the shared EGL context.
        eglBase = EglBase.create();

        // Initialize views
        initViews();

        // Setup video view
        initVideoRenderer();

        // Init rtcClient and the peer connection factory
        initRtcClient();
    }

    /**
     * Method to setup video camera view
     */
    private void setupVideoView() {
        videoView.setMirror(true);
        // Face detection is started only after ICE connects. If the detector cannot start, the
        // user is sent to the Google Play services prompt and the screen ends with code 10008.
        if (!videoView.startFaceDetection(faceOverlay, this)) {
            acquireGooglePlayServices();
            finishWithResult(10008, null);
        }
    }

    /**
     * Method that initialize the VideoRenderer
     */
    private void initVideoRenderer() {
        // Create video renderer
        videoView.init(eglBase.getEglBaseContext(), null);

        // Aspect-fill crops the camera frame to cover the whole view instead of letterboxing it.
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        videoView.setEnableHardwareScaler(true);
    }

    /**
     * Method used to initialize the views to be used
     */
    private void initViews() {

        // The top bar's info and help icons live in the shared layout and are shown explicitly for
        // this screen.
        super.showView(findViewById(R.id.icon_info_bar_container));
        super.showView(findViewById(R.id.icon_help_bar_container));

        greenColor = getResources().getColor(R.color.green_success);
        ImageView iconTopInfo = (ImageView) findViewById(R.id.icon_info_bar);
        iconTopInfo.setImageResource(R.drawable.ic_user);
        TextView barTitleText = (TextView) findViewById(R.id.bar_title);
        barTitleText.setText(strings.getText("zenmeto_bartitle_facecapture"));

        videoView = (CameraPreview) findViewById(R.id.video_view);

        faceOverlay = (GraphicOverlay) findViewById(R.id.face_overlay);

        bottomInfoBar = (RelativeLayout) findViewById(R.id.bottom_info_bar);

        guideText = (TextView) findViewById(R.id.guide_text);

        progressIndicator = (ObProgressIndeterminate) findViewById(R.id.progresss_info);

        infoIcon = (ImageView) findViewById(R.id.icon_info);

        bottomPercentBar = (RelativeLayout) findViewById(R.id.bottom_percent_bar);
        // The percentage bar stays hidden until uploadSelfie slides it in to replace the info bar.
        bottomPercentBar.setVisibility(View.GONE);
        percentGuideText = (TextView) bottomPercentBar.findViewById(R.id.guide_text);
        percentGuideText.setText(strings.getText("zenmeto_sending_files"));
        percentIcon = (ImageView) bottomPercentBar.findViewById(R.id.icon_info);

        percentProgress = (ObProgressPercent) bottomPercentBar.findViewById(R.id.progresss_percent_bar);
        percentText = (TextView) bottomPercentBar.findViewById(R.id.percent);
        percentText.setText("0%");

        helpButtonContainer = (FrameLayout) findViewById(R.id.icon_help_bar_container);

        maskCamera = (MaskCamera) findViewById(R.id.maskCamera);

        helpLayout = (FrameLayout) findViewById(R.id.help_layout);

        // initialize help tips, help, etc
        RecyclerView helpTips = (RecyclerView) findViewById(R.id.help_tips);
        helpTips.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        helpTips.setAdapter(new HelpTipsAdapter(FaceRecognitionActivity.this, 1));

        backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);

        // When cancellation is not allowed, the back arrow is only made invisible; the hardware
        // back key is still handled in onBackPressed.
        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            backButton.setVisibility(View.INVISIBLE);
        }

        helpButtonContainer.setOnClickListener(this);

        TextView helpTitleText = (TextView) findViewById(R.id.tv_title_help);
        helpTitleText.setText(strings.getText("zenmeto_help_title"));

        ObButton closeHelpRegion = (ObButton) findViewById(R.id.close_help_region);
        closeHelpRegion.setText(strings.getText("zenmeto_close"));
        closeHelpRegion.setOnClickListener(this);

    }

    /**
     * Function that init the webrtc client, create rtc params
     * and the peer connection factory.
     */
    private void initRtcClient() {

        // The renderer target must be set before the peer connection is created in
        // onSignalingParams, so that frames have somewhere to go.
        renderObserver.setTarget(videoView);
        renderers.add(captureObserver);

        rtcClient = new DirectRtcClient(FaceRecognitionActivity.this);

        String baseUrl = FrameConverter.getBaseUrl(FaceRecognitionActivity.this);
        String room;
        try {
            // Without a room id there is nothing to connect to. The screen ends with code 10004
            // and the peer connection factory is never created.
            room = FrameConverter.getRoomId();
        } catch (IdentificationNotFoundException infeE) {
            Logger.getInstance().error(TAG, infeE.toString());
            finishWithResult(10004, null);
            return;
        }

        // A room id that matches the IP pattern selects the IP-based client; any other room id
        // uses the direct client.
        if (IpRtcClient.IP_PATTERN.matcher(room).matches()) {
            Logger.getInstance().info(TAG, "Using DirectRTCClient because room name looks like an IP.");
            rtcClient = new IpRtcClient(FaceRecognitionActivity.this);
        } else {
            rtcClient = new DirectRtcClient(FaceRecognitionActivity.this);
        }

        String ip = FrameConverter.getUrlParameters();
        connectionParams = new RtcClient.ConnectionParams(baseUrl, room, false, ip);

        // Peer connection settings are converted once here and reused later for the video-enabled
        // check and the maximum bitrate.
        rtcParams = FrameConverter.createPeerConnectionParams(FrameConverter.getPeerConnectionSettings());

        // Create connection client and connection parameters.
        peerConnectionClient = PeerConnectionClient.getInstance();

        // Clears the shared closed flag that onPeerConnectionClosed sets, so the manager sees this
        // new session as open.
        WebRtcManager.getInstance().setPeerConnectionClosed(false);

        // Only the factory is made here. The peer connection itself waits for the room's
        // signalling parameters in onSignalingParams.
        peerConnectionClient.createPeerConnectionFactory(getApplicationContext(), rtcParams, this);

    }

    /**
     * Reached from onResume once both permissions are held, so it can run again on every resume.
     * It joins the room and, from there, the signalling callbacks take over.
     */
    private void startCall() {
        if (rtcClient == null) {
            Logger.getInstance().error(TAG, "AppRTC client is not allocated for a call.");
            return;
        }

        // The dialog cannot be cancelled by the user. It stays up until onStartRecording cancels
        // it, and a show failure is only logged so the call still proceeds.
        progressDialog3 = new ProgressDialog(this, R.style.AppTheme_Onboarding_AlertDialog);
        progressDialog3.setCancelable(false);
        progressDialog3.setMessage(strings.getText("zenmeto_connecting"));
        try {
            progressDialog3.show();
        } catch (Exception e) {
            Logger.getInstance().error(TAG, e.toString());
        }

        // Taken just before connecting, so the ICE and call-connected delays measure from the
        // start of the room connection.
        callStartTime = System.currentTimeMillis();

        // Start room connection.
        rtcClient.connectToRoom(connectionParams, "");

        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        if (Build.VERSION.SDK_INT >= 21) {
            // Audio routing is managed only on API 21 and above; on older devices audioManager
            // stays null and releaseResources skips it.
            audioManager = AudioManagerHelper.create(getApplicationContext());
            audioManager.start(new AudioManagerHelper.AudioManagerEvents() {

                @Override
                public void onAudioDeviceChanged(AudioManagerHelper.AudioDevice audioDevice,
                              Set<AudioManagerHelper.AudioDevice> availableAudioDevices) {
                }
            });
        }
    }

    /**
     * Starts with no delay and ticks every 1000 ms. The task's length comes from the session's
     * video timeout.
     */
    private void startVideoTimer() {

        videoTimer = new Timer();
        videoTimeoutTask = new CountdownTask(Session.get().getVideoTimeoutDuration(), FaceRecognitionActivity.this);
        videoTimer.schedule(videoTimeoutTask, 0, 1000);
    }

    /**
     * With cancellation allowed, the shared confirmation dialog decides; otherwise back ends the
     * screen at once with code 10002, the same code used when the screen is paused before a face
     * is captured.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getBoolean(R.bool.allowCancellation)) {
            showCancelProcessDialog();
        } else {
            Logger.getInstance().debug(TAG, "onBackPressed()");
            finishWithResult(10002, null);
        }
    }

    /**
     * Handle click events
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {

        // The help icon toggles the help layout, while the close button only hides it. Both hide
        // paths pause and resume the countdown in the same way.
        int id = v.getId();
        if (id == R.id.back_button) {
            onBackPressed();
        } else if (id == R.id.icon_help_bar_container) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_ABRIR_AYUDA.value());
            // Disabled here and re-enabled only after the animation, so rapid taps cannot start a
            // second animation midway.
            helpButtonContainer.setEnabled(false);
            if (helpLayout.getVisibility() == View.VISIBLE) {
                // Hide the help layout and show both the videoView and the progressBar...
                showView(videoView);
                showView(bottomInfoBar);

                // After the slide-up ends, the button comes back 300 ms later and the countdown
                // resumes, so time spent reading help is not counted.
                hideViewAnimatedUp(helpLayout, new AnimationEndCallback() {

                    @Override
                    public void onComplete() {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                helpButtonContainer.setEnabled(true);
                            }
                        }, 300);
                        if (videoTimeoutTask != null) {
                            videoTimeoutTask.resume();
                        }

                    }
                });
            } else {
                // The full screen height is used to park the layout just above the top edge before
                // it slides down into view.
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                helpLayout.setVisibility(View.VISIBLE);
                helpLayout.setTranslationY(-outMetrics.heightPixels);

                // The countdown is paused before the slide starts, so the opening animation is not
                // counted either.
                if (videoTimeoutTask != null) {
                    videoTimeoutTask.pause();
                }

                showViewAnimatedDown(helpLayout, new AnimationEndCallback() {

                    @Override
                    public void onComplete() {

                        // On opening, the button is re-enabled straight away, so the user can
                        // close help right after it appears.
                        helpButtonContainer.setEnabled(true);

                    }
                });
            }
        } else if (id == R.id.close_help_region) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_CERRAR_AYUDA.value());
            // Mirrors the hide branch of the help toggle, letting the close button and the help
            // icon dismiss help in the same way.
            helpButtonContainer.setEnabled(false);
            showView(videoView);
            showView(bottomInfoBar);

            hideViewAnimatedUp(helpLayout, new AnimationEndCallback() {

                @Override
                public void onComplete() {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            helpButtonContainer.setEnabled(true);
                        }
                    }, 300);
                    if (videoTimeoutTask != null) {
                        videoTimeoutTask.resume();
                    }
                }
            });
        }

    }

    /**
     * Method that create a VideoCapturer
     *
     * @return Newly created VideoCapturer
     */
    private VideoCapturer createVideoCapturer() {
        final VideoCapturer videoCapturer;
        // Uses the Camera1 API with texture capture turned off; findCamera prefers the front
        // camera.
        videoCapturer = findCamera(new Camera1Enumerator(false));
        return videoCapturer;
    }

    /**
     * Function that stops all streams and recyle information from rtc
     */
    private void releaseResources() {
        // Observers are detached first so that no frame reaches a view that is about to be
        // released. Each resource is then nulled after being freed, so repeated calls from several
        // teardown paths do nothing the second time.
        captureObserver.setTarget(null);
        renderObserver.setTarget(null);

        if (rtcClient != null) {
            rtcClient.disconnectFromRoom();
            rtcClient = null;
        }

        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
            peerConnectionClient.close();
            peerConnectionClient = null;
        }

        if (videoView != null) {
            videoView.release();
            videoView = null;
        }

        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
    }

    @Override
    public void onChannelError(String description) {

        // A channel error after the face has been captured is ignored; before that it ends the
        // screen with code 10007.
        if (!isFaceReady()) {
            finishWithResult(10007, null);
        }
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // Local ICE candidates arrive off the UI thread and are forwarded to signalling on it.
        // They are dropped if the client has already been released.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.getInstance().info(TAG, "onIceCandidate");
                if (rtcClient != null) {
                    rtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.getInstance().info(TAG, "onIceCandidatesRemoved");
                if (rtcClient != null) {
                    rtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    @Override
    public void onChannelClose() {
        // A closed signalling channel only releases resources here; finishing is left to the other
        // callbacks.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.getInstance().info(TAG, "onChannelClose");
                releaseResources();
            }
        });
    }

    @Override
    public void onIceConnected() {
        // The delay is measured on the callback's thread, before the hop to the UI thread adds its
        // own wait.
        final long delay = System.currentTimeMillis() - callStartTime;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.getInstance().info(TAG, "ICE connected, delay=" + delay + "ms");
                connected = true;
                onCallConnected();
            }
        });
    }

    @Override
    public void onVerificationOk() {
        // The progressDialog3 cancelled below is the "verifying video" dialog from the verify step
        // in updateStepUi.
        Logger.getInstance().debug(TAG, "verificationOk");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                progressDialog3.cancel();

                // The capture finishes locally when there is no server interaction, or when a
                // workflow exists and says not to send after this step. It uploads when
                // interactWithSaas is true and there is either no workflow or one that sends after
                // the step.
                if (!interactWithSaas || (Session.get().getWorkflow() != null && !Session.get().getWorkflow().sendAfterStep())) {

                    // The local path uses plain finish after 3000 ms, so the result stays the code
                    // 400 and image intent set by saveResultAndFinish.
                    guideText.setText(strings.getText("zenmeto_we_have_finished"));
                    maskCamera.setColorStoke(greenColor, false);
                    maskCamera.setScanDni(false);
                    infoIcon.setImageResource(R.drawable.check);
                    infoIcon.setBackgroundResource(R.drawable.green_circle);

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            finish();
                        }
                    }, 3000);

                } else {
                    // The flag is set before releaseResources nulls videoView, otherwise
                    // isFaceReady would turn false and later pause or close callbacks would end
                    // the screen with an error code.
                    faceCaptured = true;
                    releaseResources();
                    if (uploadTimer != null) {
                        uploadTimer.cancel();
                    }
                    // The HD image comes back out of the intent stored when the face was detected;
                    // a null image makes uploadSelfie end with code 10003.
                    uploadSelfie(Util.getHDImage(resultIntent, "image_hd"));
                }
            }
        });
    }

    @Override
    public void onVerificationFailed() {
        Logger.getInstance().debug(TAG, "verificationFailed");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The dialog is dismissed before finishing so it is not left attached to a
                // finishing activity.
                progressDialog3.cancel();
                finishWithResult(10007, null);
            }
        });
    }

    /**
     * Method used to check if process of capture face was finished
     *
     * @return a boolean to know if the face capture was finished
     */
    private synchronized boolean isFaceReady() {
        // True once the face is captured: either the upload path has set faceCaptured, or the live
        // view reports a capture. Once videoView has been released, only faceCaptured counts.
        return faceCaptured || (videoView != null && videoView.isCaptured());
    }

    /**
     * Runs on the UI thread after ICE connects. Stats are enabled with a 1000 ms period, and that
     * period paces the low-bitrate counters.
     */
    private void onCallConnected() {
        final long delta = System.currentTimeMillis() - callStartTime;
        Logger.getInstance().info(TAG, "Call connected: delay=" + delta + "ms");
        if (peerConnectionClient == null) {
            Logger.getInstance().warn(TAG, "Call is connected in closed or error state");
            return;
        }

        // Enable statistics callback.
        peerConnectionClient.enableStatsEvents(true, 1000);

        // Face detection starts only now, so a selfie can be captured only while the call is up.
        setupVideoView();

        if (rtcClient != null) {
            // Recording is tied to the session's user id. Its outcome arrives in onStartRecording,
            // which starts the countdown.
            rtcClient.startRecording(Session.get().getSaasIdentification().getUserId());
        }

    }

    // Disconnect from remote resources and dispose of local resources.
    private void stopAll() {
        // Releases the RTC resources before cancelling the timers, so a keep-alive or tick that is
        // already running may still see a null client.
        releaseResources();
        if (videoTimer != null) {
            videoTimer.cancel();
        }

        if (uploadTimer != null) {
            uploadTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before permission is granted a pause, such as one caused by a system permission dialog,
        // neither tears down nor finishes the screen. Afterwards stopAll runs first and nulls
        // videoView, so only faceCaptured can keep the screen from ending with code 10002.
        if (audioPermissionGranted) {
            stopAll();
            if (!isFaceReady()) {
                finishWithResult(10002, null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The indeterminate indicator starts hidden and is shown again only by the countdown
        // steps.
        if (progressIndicator != null)
            progressIndicator.setVisibility(View.GONE);

        // The permission callbacks only set the flag and never start the call themselves; the call
        // starts on the next onResume.
        if (!audioPermissionGranted) {
            checkPermissions();
        } else {
            startCall();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the camera source while a client exists. After stopAll the client is null and
        // this does nothing.
        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }
    }

    @Override
    protected void onDestroy() {
        // Restores the default uncaught exception handler that was in place when this activity
        // was created.
        Thread.setDefaultUncaughtExceptionHandler(previousUncaughtHandler);

        // stopAll releases the video view that uses the EGL context, and only then is the context
        // itself released.
        stopAll();
        eglBase.release();
        super.onDestroy();
    }

    /**
     * Camera denial ends the screen with code 10020 and step code 5 in the result intent. When
     * audio permission is also held, the flag is set here and startCall happens on the next
     * resume.
     */
    @Override
    public void onRequestCamera(int result) {
        if (result == RESULT_OK) {
            if (super.hasRecordAudioPermission()) {
                audioPermissionGranted = true;
            } else {
                super.requestRecordAudio();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("extra_step_code", 5);
            finishWithResult(10020, intent);
        }
    }

    @Override
    public void onRequestRecordAudio(int result) {
        if (result == RESULT_OK) {
            // Audio denial ends the screen with code 10021, again with step code 5 in the intent.
            audioPermissionGranted = true;
        } else {
            Intent intent = new Intent();
            intent.putExtra("extra_step_code", 5);
            finishWithResult(10021, intent);
        }
    }

    /**
     * Checks camera permission first and then audio, so the call starts only when both are held.
     */
    private void checkPermissions() {
        if (super.hasCameraPermission()) {
            startCallWithAudio();
        } else {
            super.requestCamera();
        }
    }

    private void startCallWithAudio() {
        if (super.hasRecordAudioPermission()) {
            audioPermissionGranted = true;
            startCall();
        } else {
            super.requestRecordAudio();
        }
    }

    // ---------------------------------------------------------
    // ANDROID RTC
    // ---------------------------------------------------------

    private void onSignalingParams(RtcClient.SignalingParams params) {
        // Stored before the connection is created, because the SDP callbacks that follow read the
        // initiator role from it.
        signalingParams = params;

        VideoCapturer videoCapturer = null;
        // A capturer is created only for video calls. With no usable camera, findCamera returns
        // null and that null is passed on.
        if (rtcParams.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
        }

        // The render observer receives the video, and the renderers list holds the capture
        // observer added in initRtcClient.
        peerConnectionClient.createPeerConnection(eglBase.getEglBaseContext(), renderObserver, renderers, videoCapturer, signalingParams);

        if (signalingParams.initiator) {
            // Offering peerConnectionClient
            // (to send local videoView/audio stream offer, answer expected from remote client)
            peerConnectionClient.createOffer();
        } else {
            // Answering peerConnectionClient
            // (remote client offers local peerConnectionClient as video source and expects answer)

            if (params.offerSdp != null) {
                // As the answerer, any offer already received with the room parameters is applied
                // and answered at once.
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                peerConnectionClient.createAnswer();
            }

            // Candidates that came in with the room parameters are added only in the answerer
            // branch.
            if (params.iceCandidates != null) {
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }

    }

    @Override
    public void onConnectedToRoom(final RtcClient.SignalingParams params) {
        Logger.getInstance().info(TAG, "onConnectedToRoom");
        // Room parameters arrive off the UI thread. Peer connection setup is moved onto it to
        // share a thread with the other signalling handlers.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onSignalingParams(params);
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Logger.getInstance().error(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }

                peerConnectionClient.setRemoteDescription(sdp);
                // An initiator receives an answer and only applies it; an answerer must reply to
                // the remote offer with its own answer.
                if (!signalingParams.initiator) {
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Candidates that arrive after a release, or before the connection exists, are
                // logged and dropped.
                if (peerConnectionClient == null) {
                    Logger.getInstance().error(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Logger.getInstance().error(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (rtcClient != null) {
                    // The local SDP goes out as an offer or an answer according to the role stored
                    // in onSignalingParams.
                    if (signalingParams.initiator) {
                        rtcClient.sendOfferSdp(sdp);
                    } else {
                        rtcClient.sendAnswerSdp(sdp);
                    }
                }
                // The bitrate cap is applied only when the settings give a positive maximum; zero
                // or a negative value leaves the connection's default.
                if (rtcParams.videoMaxBitrate > 0) {
                    Logger.getInstance().debug(TAG, "Set video maximum bitrate: " + rtcParams.videoMaxBitrate);
                    peerConnectionClient.setVideoMaxBitrate(rtcParams.videoMaxBitrate);
                }
            }
        });
    }

    /**
     * Makes two passes over the device names: front-facing cameras first, then all the others.
     * Returns the first capturer that is created successfully.
     */
    private VideoCapturer findCamera(final CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (final String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                // A device whose capturer cannot be created is skipped, and the search moves on to
                // the next name.
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        // Reached only when no front camera produced a capturer, for example on devices with only
        // a rear camera.
        for (final String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // With no cameras, or none that open, the result is null and the peer connection is
        // created without video.
        return null;
    }

    private void finishWithResult(int resultCode, Intent data) {

        // Only the first call has any effect. For example, if onExpired sets 10003 and a closing
        // peer connection then tries 10008, the result stays 10003. The end-of-screen analytics
        // events are sent just once.
        if (!finished) {
            finished = true;
            BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, BAMScreens.CAPTURA_FACIAL.value());
            BAM.sendEvent(BamTypes.FIN_PROCESO_VIDEO, null);
            BAM.sendEvent(BamTypes.FIN_PROCESO_FACIAL, null);
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onDectectMultiFaces() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The snackbar hides itself after its display time; repeated detections call show
                // again.
                ObSnackbar msg = (ObSnackbar) findViewById(R.id.ob_snackbar);
                msg.setMessage(strings.getText("zenmeto_detect_multi_faces"));
                msg.setTimeShow();
                msg.enableAutoHide();
                msg.show();
            }
        });
    }

    @Override
    public void onError(String description) {
        // Peer connection errors are only logged. Ending the screen is left to the channel, ICE
        // and close callbacks.
        Logger.getInstance().debug(TAG, "onPeerConnectionError=" + description);
    }

    @Override
    public void onExpired() {
        // The countdown running out ends the screen with code 10003 only if no face has been
        // captured yet.
        if (!isFaceReady()) {
            finishWithResult(10003, null);
        }
    }

    @Override
    public synchronized void onSuccessFaceDetection(YuvImage imageDetected) {
        BAM.sendEvent(BamTypes.FIN_CAPTURA_FACIAL, null);

        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        // The whole YUV frame is compressed to JPEG at quality 100 and then decoded into a Bitmap,
        // which gives an RGB image from the camera's YUV data.
        imageDetected.compressToJpeg(new Rect(0, 0, imageDetected.getWidth(), imageDetected.getHeight()), 100, mByteArrayOutputStream);
        final byte[] jpegByteArray = mByteArrayOutputStream.toByteArray();

        // Decoding happens on the calling thread; only the view and result updates are posted to
        // the main looper.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
        // Post a message to the UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // videoView may already have been released by then, in which case the captured
                // flag is not set and only the stored result remains.
                if (videoView != null) {
                    videoView.setCaptured(true);
                }

                saveResultAndFinish(bitmap);
            }
        });
    }

    private void saveResultAndFinish(Bitmap bitmap) {
        resultIntent = new Intent();

        Util.writeHDImage(resultIntent, bitmap, "image_hd");
        // Code 400 is set without the finished latch. A later finishWithResult can still replace
        // it, while a plain finish keeps it.
        setResult(400, resultIntent);
    }

    @Override
    public synchronized void onTick(long millisUntilFinished) {

        int step;

        // Each tick maps the current value to a step. For example, with the ranges 5, 2, 5 and 2,
        // a value of 6 is the front success step and 13 is the back success step. Values past 14
        // mean the face phase.
        if (millisUntilFinished >= 0 && millisUntilFinished < frontStepEnd) {
            step = 0;
        } else if (millisUntilFinished >= frontSuccessStart && millisUntilFinished < frontSuccessEnd) {
            step = 1;
        } else if (millisUntilFinished >= backStepStart && millisUntilFinished < backStepEnd) {
            step = 2;
        } else if (millisUntilFinished >= backSuccessStart && millisUntilFinished < backSuccessEnd) {
            step = 3;
        } else if (isFaceReady() && millisUntilFinished > Session.get().getMinVideoDuration()) {
            if (currentStep == 4) {
                step = 5;
            } else {
                step = 6;
            }
        } else {
            step = 4;
        }

        // Repeated ticks in the same step return early, so every step's UI and events fire once on
        // entry. This also keeps step 6 from stopping the recording twice.
        if (step == currentStep) return;

        currentStep = step;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The runnable reads currentStep when it runs. If another tick has moved it on by
                // then, the newer step is drawn.
                updateStepUi(currentStep);
            }
        });

    }

    private void updateStepUi(int step) {
        switch (step) {
            case 0:
                // Steps 0 to 3 also notify the session's events listener; steps 4 to 6 send no
                // listener event.
                notifyStepEvent(0); // notify
                guideText.setText(strings.getText("zenmeto_sepblac_front"));
                // The mask colour is passed as an attribute id with the flag set to true, while
                // the success steps pass a resolved colour with the flag set to false.
                maskCamera.setColorStoke(R.attr.colorMask, true);
                maskCamera.setScanDni(getResources().getBoolean(R.bool.showDniGuide));
                if (getResources().getBoolean(R.bool.showFacialCenterMessages)) {
                    // The centre hint lasts about sixty percent of the front step's duration, as
                    // worked out in frontGuideToastMs.
                    showCenterToast(strings.getText("zenmeto_show_document_obverse"), frontGuideToastMs);
                }
                infoIcon.setImageResource(R.drawable.ic_user);
                infoIcon.setBackgroundResource(R.drawable.white_circle);
                super.showView(progressIndicator);
                break;
            case 1:
                notifyStepEvent(1); // notify
                super.hideView(progressIndicator);
                guideText.setText(strings.getText("zenmeto_perfect"));
                maskCamera.setColorStoke(greenColor, false);
                maskCamera.setScanDni(false);
                infoIcon.setImageResource(R.drawable.check);
                infoIcon.setBackgroundResource(R.drawable.green_circle);
                break;
            case 2:
                notifyStepEvent(2); // notify
                guideText.setText(strings.getText("zenmeto_sepblac_back"));
                maskCamera.setColorStoke(R.attr.colorMask, true);
                maskCamera.setScanDni(getResources().getBoolean(R.bool.showDniGuide));
                if (getResources().getBoolean(R.bool.showFacialCenterMessages)) {
                    showCenterToast(strings.getText("zenmeto_show_document_reverse"), backGuideToastMs);
                }
                infoIcon.setImageResource(R.drawable.ic_user);
                infoIcon.setBackgroundResource(R.drawable.white_circle);
                super.showView(progressIndicator);
                break;
            case 3:
                notifyStepEvent(3); // notify
                super.hideView(progressIndicator);
                guideText.setText(strings.getText("zenmeto_perfect"));
                maskCamera.setColorStoke(greenColor, false);
                maskCamera.setScanDni(false);
                infoIcon.setImageResource(R.drawable.check);
                infoIcon.setBackgroundResource(R.drawable.green_circle);
                break;
            case 4:
                // The face phase shows the scan instructions without the document guide, and the
                // spinner stays up until a face is captured.
                guideText.setText(strings.getText("zenmeto_facial_scan_instructions"));
                maskCamera.setColorStoke(R.attr.colorMask, true);
                maskCamera.setScanDni(false);
                infoIcon.setImageResource(R.drawable.ic_user);
                infoIcon.setBackgroundResource(R.drawable.white_circle);
                super.showView(progressIndicator);
                break;
            case 5:
                super.hideView(progressIndicator);
                guideText.setText(strings.getText("zenmeto_perfect"));
                maskCamera.setColorStoke(greenColor, false);
                maskCamera.setScanDni(false);
                infoIcon.setImageResource(R.drawable.check);
                infoIcon.setBackgroundResource(R.drawable.green_circle);
                break;
            case 6:
                super.hideView(progressIndicator);
                // This replaces the connecting dialog in progressDialog3. onVerificationOk or
                // onVerificationFailed later cancels this verifying dialog.
                progressDialog3 = new ProgressDialog(this, R.style.AppTheme_Onboarding_AlertDialog);
                progressDialog3.setCancelable(false);
                progressDialog3.setMessage(strings.getText("zenmeto_verifying_video"));

                try {
                    progressDialog3.show();
                } catch (Exception e) {
                    Logger.getInstance().error(TAG, e.toString());
                } finally {
                    // In finally, so that recording is stopped even if the dialog fails to show. A
                    // released client leaves nothing to verify, so the screen ends with code
                    // 10003.
                    if (rtcClient != null) {
                        rtcClient.stopRecording(Session.get().getSaasIdentification().getUserId());
                    } else {
                        finishWithResult(10003, null);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onIceDisconnected() {
        Logger.getInstance().error(TAG, "onIceDisconnected");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.getInstance().info(TAG, "ICE disconnected");
                // Clearing connected stops the low-bitrate counting; the resources are released
                // but the screen is not finished here.
                connected = false;
                releaseResources();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        Logger.getInstance().error(TAG, "onPeerConnectionClosed");
        // A closed peer connection before capture ends the screen with code 10008. The shared flag
        // is then set whether or not the screen ends.
        if (!isFaceReady()) {
            finishWithResult(10008, null);
        }
        // initRtcClient clears this flag again for the next session.
        WebRtcManager.getInstance().setPeerConnectionClosed(true);
    }

    @Override
    public void onPeerConnectionStatsReady(RTCStatsReport reports) {
        Logger.getInstance().debug(TAG, "onPeerConnectionStatsReady");
        // Parsing failures, including a missing key (which makes parseInt throw), land in the
        // catch at the end and are only logged.
        Map<String, String> videoStats = FrameConverter.getVideoStats(FaceRecognitionActivity.this, reports);

        try {
            // Integer division drops the remainder; for example, 499999 bps becomes 499 kbps and
            // counts as low.
            currentKbps = Integer.parseInt(videoStats.get("current_bps")) / 1000;

            int fps = Integer.parseInt(videoStats.get("current_fps"));
            Logger.getInstance().debug(TAG, "kbps: " + currentKbps);
            Logger.getInstance().debug(TAG, "fps: " + fps);

            // Kbps and fps are still parsed and logged before ICE connects, but no counters
            // change.
            if (!connected) {
                // not connected yet, nothing to check
                return;
            }

            // A run of low reports warns on its fourth, eighth and later reports, and ends the
            // call on its thirteenth. A good report resets lowBpsCount but not bpsCheckCount. For
            // example, low, low, good, low, low leaves bpsCheckCount at 4 but lowBpsCount at 2, so
            // no warning is shown yet.
            if (currentKbps < 500) {
                lowBpsCount++;
                bpsCheckCount++;
                // A warning needs more than three low reports in a row. Its own count is cleared after
                // a warning, so later warnings come once every four further low reports, while the
                // run of low reports goes on counting towards the end of the call below.
                boolean needWarn = bpsCheckCount > 3 && lowBpsCount > 3;
                if (needWarn) {
                    bpsCheckCount = 0; // reset the warning's count, to don't show the warning each second..
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(
                                    FaceRecognitionActivity.this, strings.getText("zenmeto_low_bps_alert"), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }

                // The limit counts stats reports; with the 1000 ms period set in onCallConnected,
                // the limit is reached after roughly thirteen seconds of low bitrate in a row.
                long disconnectionSeconds = 12;
                boolean needFinishByLowBps = lowBpsCount > disconnectionSeconds;
                if (needFinishByLowBps) {
                    // the bit rate stayed too low for too long
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Every further low report posts this again, but the finished
                                // latch ignores every call after the first.
                                finishWithResult(10011, null);
                            } catch (Exception e) {
                                Logger.getInstance().error(TAG, e.toString());
                            }
                        }
                    });
                }
            } else {
                // Any report at or above 500 kbps breaks the run, so the end-of-call limit starts
                // again from zero.
                lowBpsCount = 0;
            }
        } catch (Exception e) {
            // Logs the previous kbps value, since the current report could not be read.
            Logger.getInstance().debug(TAG, "bps: " + currentKbps);
        }
    }

    /**
     * Maps steps 0 to 3 onto the listener's document front and back events; any other step is
     * ignored.
     */
    private void notifyStepEvent(int step) {

        try {
            switch (step) {
                case 0:
                    Session.get().getObEventsListener().onVideoFrontStart();
                    break;
                case 1:
                    Session.get().getObEventsListener().onVideoFrontOk();
                    break;
                case 2:
                    Session.get().getObEventsListener().onVideoBackStart();
                    break;
                case 3:
                    Session.get().getObEventsListener().onVideoBackOk();
                    break;
                default:
                    break;
            }
        } catch (ObEventsListenerNotInstancedException e) {
            // Without a registered listener the event is only logged, and the step's UI still
            // updates.
            Logger.getInstance().error(TAG, e.getMessage());
        }
    }

    @Override
    public void onStartRecording(final boolean b, String msg) {
        Logger.getInstance().debug(TAG, "onStartRec: " + b);
        Logger.getInstance().debug(TAG, "onStartRec msg: " + msg);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    BAM.sendEvent(BamTypes.INICIO_CAPTURA_FACIAL, null);
                    BAM.sendEvent(BamTypes.INICIO_CAPTURA_VIDEO, null);
                    // Cancels the connecting dialog shown by startCall. If that fails, the error
                    // is only logged, so the start result is still handled.
                    progressDialog3.cancel();
                } catch (Exception e) {
                    Logger.getInstance().error(TAG, e.toString());
                }

                // A failed start ends the screen with code 10007 without starting the countdown.
                if (!b) {
                    finishWithResult(10007, null);
                } else {
                    // The countdown starts only once recording has actually begun, so step timing
                    // lines up with the recorded video.
                    startVideoTimer();
                    uploadTimer = new Timer();
                    // The keep-alive runs on its own timer thread every 1000 ms from the moment
                    // recording starts.
                    uploadTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {


                            String userId = Session.get().getSaasIdentification().getUserId();
                            // Any exception, including one thrown after the client has been
                            // released, is caught here. An uncaught exception would end the
                            // java.util.Timer thread.
                            try {
                                rtcClient.sendKeepAlive(userId);
                            } catch (Exception e) {
                                Logger.getInstance().error(TAG, e.toString());
                            }
                        }
                    }, 0, 1000);
                }
            }

        });

    }

    @Override
    public void onStopRecording(final boolean b, String msg) {
        Logger.getInstance().debug(TAG, "onStopRec:" + b);
        Logger.getInstance().debug(TAG, "onStopRec msg: " + msg);

        BAM.sendEvent(BamTypes.FIN_CAPTURA_VIDEO, null);
        BAM.sendEvent(BamTypes.FIN_PROCESO_VIDEO, null);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // A successful stop does nothing here; the verification callbacks decide what
                // happens next.
                if (!b) {
                    finishWithResult(10007, null);
                }

            }

        });

    }

    /**
     * Method to upload the selfie captured to the saas
     *
     * @param image the selfie bitmap
     */
    private void uploadSelfie(Bitmap image) {
        BAM.sendEvent(BamTypes.INICIO_PROCESO_SUBIR_DOC, null);
        BAM.sendEvent(BamTypes.INICIO_SUBIR_DOCUMENTO, BamDocumentType.SELFIE.value());

        // A missing image, for example one the intent never received, ends the screen with code
        // 10003 before any upload UI is shown.
        if (image == null) {
            finishWithResult(10003, null);
        } else {
            //Hide bottom info bar and show bottom progress bar
            super.hideView(bottomInfoBar);
            bottomPercentBar.setVisibility(View.VISIBLE);
            // The bar starts 180 dp below its resting place, and the animation slides it up into
            // view.
            bottomPercentBar.setTranslationY(Util.convertDpToPixel(180, this));

            showViewAnimatedBottomUp(bottomPercentBar);

            // prepare the file to upload (HIGH RESOLUTION)
            byte[] jpegImageHD = Util.bitmapToJPEGByteArray(image, 100);
            // The JPEG is stored in the session, and the base64 text and its length are then read
            // back from there.
            Session.get().setFacialScanResult(jpegImageHD);

            String fileContent = Session.get().getFacialScanResultInBase64();

            progress = 0.0;
            // Progress is measured in base64 characters, so updateProgress must receive increments
            // in the same unit.
            maxProgress = Session.get().getFacialScanResultLengthInBase64();
            Logger.getInstance().debug(TAG, "MAXPROGRESS: " + maxProgress);
            percentProgress.setMax(maxProgress);
            percentProgress.setProgress((int) progress);

            // Presenter to upload the selfie
            SaasPresenter presenter = new SaasPresenter(FaceRecognitionActivity.this, FaceRecognitionActivity.this);
            // The presenter reports back through updateProgress, onUploadFinish and onUploadError
            // on this activity.
            presenter.uploadFile("img_selfie", fileContent);
        }
    }

    @Override
    public void updateProgress(int progressToAdd) {
        progress += progressToAdd;
        percentProgress.setProgress((int) progress);
        // For example, with a maximum of 200000 and 50000 sent, the bar shows 25%. The value is
        // capped at 100, and with a maximum of 0 the double division gives Infinity, which the cap
        // shows as 100%.
        double mPercent = (progress / maxProgress) * 100;
        if (mPercent > 100) {
            mPercent = 100;
        }
        String mResultPercent = String.valueOf((long) mPercent) + "%";
        percentText.setText(mResultPercent);
    }

    @Override
    public void resetProgress() {
        // Resets both the bar and the label, so a retried upload starts again from 0%.
        progress = 0;
        percentProgress.setProgress((int) 0);
        percentText.setText("0%");
    }

    @Override
    public void setProgressMessage(String msg) {

    }

    @Override
    public void onUploadFinish() {

        BAM.sendEvent(BamTypes.FIN_SUBIR_DOCUMENTO, BamDocumentType.SELFIE.value());
        BAM.sendEvent(BamTypes.FIN_PROCESO_SUBIR_DOC, null);
        BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, BAMScreens.CAPTURA_FACIAL.value());
        BAM.sendEvent(BamTypes.FIN_PROCESO_FACIAL, null);

        // The end analytics events are sent here because the screen then closes through plain
        // finish, not through finishWithResult. The result stays the code 400 and image intent set
        // when the face was captured.
        super.hideView(percentProgress);
        super.hideView(percentText);
        percentText.setText("");
        percentIcon.setBackgroundResource(R.drawable.green_circle);
        percentIcon.setImageResource(R.drawable.check);
        percentGuideText.setText(strings.getText("zenmeto_perfect"));

        // The success state stays visible for 1000 ms before the screen closes.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    @Override
    public void onUploadError(int errorCode, String errorMsg) {
        BAM.sendEvent(BamTypes.ERROR_PROCESO_SUBIR_DOC, errorMsg);
        Logger.getInstance().error(TAG, errorMsg);
        // Any upload error ends the screen with code 10010; the error message is sent to analytics
        // and the log.
        finishWithResult(10010, null);
    }

    /**
     * Only the upload callbacks above drive this screen; the transaction, device and results
     * callbacks of SaasMVP.View do nothing here.
     */
    @Override
    public void onNewTransactionOk() {

    }

    @Override
    public void onNewTransactionError(String errorMsg) {

    }

    @Override
    public void onNewDeviceFinish() {

    }

    @Override
    public void onNewDeviceError(String errorMsg) {

    }

    @Override
    public void onResults(ResultsResponse data) {

    }

    @Override
    public void onResultsError(String erroMsg, int code) {

    }

}
