/*
 * Runs a full-screen passport capture. onCreate checks processor support and camera permission,
 * showCameraScannerOverlay2 creates a PassportScanner and builds the views in code, and onResume
 * enables the orientation listener and starts the preview. A CountdownTask on a one-second Timer
 * drives the guide text through onTick, and onExpired either switches to manual photo capture or
 * finishes the activity. When onPassportDetected2 receives a bitmap, it shows it on the overlay,
 * stores it in the result Intent, and then either returns at once or JPEG-encodes and uploads it
 * through a SaasPresenter, which reports progress and outcome through the SaasMVP.View callbacks.
 * The processing flag, set by processingImage, stops orientation changes, timeouts, pausing and
 * resuming from interfering, and the exits in this file all run through finishWithResult.
 */
package com.zenmeto.sdk.cardio;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeto.R;
import com.zenmeto.onboarding.capturer.entity.detector.DetectionInfo;
import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.bam.BAM;
import com.zenmeto.sdk.bam.BAMScreens;
import com.zenmeto.sdk.bam.BamButton;
import com.zenmeto.sdk.bam.BamDocumentType;
import com.zenmeto.sdk.bam.BamTypes;
import com.zenmeto.sdk.customviews.ObButton;
import com.zenmeto.sdk.customviews.ObProgressIndeterminate;
import com.zenmeto.sdk.customviews.ObProgressPercent;
import com.zenmeto.sdk.customviews.ObSnackbar;
import com.zenmeto.sdk.model.CountdownTask;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.ResultsResponse;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.mvp.SaasMVP;
import com.zenmeto.sdk.mvp.SaasPresenter;
import com.zenmeto.sdk.utils.ObStrings;
import com.zenmeto.sdk.utils.Util;

import java.util.Timer;

/**
 * Two sets of callbacks meet here. CountdownTask.CountdownListener supplies onTick and onExpired
 * for the capture timeout. SaasMVP.View supplies the upload, progress and result callbacks,
 * several of which are deliberately left as no-ops.
 */
public class PassportActivity extends BaseActivity implements CountdownTask.CountdownListener, SaasMVP.View {

    /**
     * Boolean intent extra. The overlay's torch control is requested only when this extra is true
     * and BitmapCropper.deviceSupportsTorch also returns true.
     */
    public static final String EXTRA_SHOW_FLASH = "com.zenmeto.capture.show flash";
    private static final String TAG = "PassportActivity";
    /**
     * Passed to Vibrator.vibrate with repeat index -1. It waits 0 ms, vibrates 70 ms, pauses 10 ms
     * and vibrates 40 ms, then stops.
     */
    private static final long[] vibratePattern = new long[]{0, 70, 10, 40};
    /**
     * Device orientation codes handed to scanner.setDeviceOrientation. handleOrientation maps the
     * 0, 180, 270 and 90 degree bands to codes 1, 2, 3 and 4 in that order.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 3;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 4;
    /**
     * Modes stored by setUiInteractiveMessages and read in onTick only when more than seven
     * seconds are reported. HOLD_POSITION and SCAN_ALMOST_DETECTION currently produce identical
     * UI.
     */
    public static final int SCAN_NO_DETECTION = 1;
    public static final int RESTORE_GUIDE_STATUS = 2;
    public static final int SCAN_ALMOST_DETECTION = 3;
    public static final int HOLD_POSITION = 4;
    private FrameLayout rootLayout;
    CameraPreviewView previewView;
    private View percentBarView;
    private View infoBar;
    private RelativeLayout bottomContainer;
    /**
     * Static, so it is shared by every instance. onCreate increments it and onDestroy decrements
     * it, and its only use is the warning logged when more than one instance is alive.
     */
    private static int instanceCount = 0;
    private PassportScanner scanner;
    /**
     * Starts empty. onPassportDetected2 replaces it with an Intent carrying the passport bitmap,
     * and onUploadFinish returns that same Intent with result code 800.
     */
    private Intent resultIntent = new Intent();
    private ScanOverlayView scanOverlay;

    /**
     * Guide frame in overlay coordinates, written by updateScanRect. onPassportDetected2 reads its
     * right edge to scale the preview bitmap.
     */
    private Rect scanRect;

    private int deviceOrientation;
    /**
     * Last applied rotation in degrees (0, 90, 180 or 270), starting at 0. handleOrientation skips
     * any rotation equal to it, so the overlay is only recomputed on a real change.
     */
    private int lastRotation;

    /**
     * Read once from the launching intent. When false, a detected passport is returned directly
     * and never uploaded.
     */
    private boolean interactWithSaas;

    private ObProgressIndeterminate progressIndeterminate;
    private ObProgressPercent percentProgress;
    private ImageView infoIcon;
    private ImageView percentIcon;

    private TextView guideText;
    private TextView statusText;
    private TextView percentText;
    private TextView cameraGuideText;

    // current interactive message mode, see setUiInteractiveMessages
    private int uiMessageMode = RESTORE_GUIDE_STATUS;


    private OrientationEventListener orientationListener;
    private LinearLayout customOverlayLayout;
    private ObSnackbar snackbar;

    private boolean waitingForPermission;
    /**
     * Set by processingImage. While true, orientation events are ignored, onExpired does nothing,
     * onPause does not finish the activity, and onResume returns early.
     */
    private volatile boolean processing = false;
    /**
     * Set when a passport is detected, so that finishWithResult does not send
     * FIN_CAPTURA_PASAPORTE a second time.
     */
    private boolean detected = false;

    /**
     * Denominator for the upload percentage. uploadPassport overwrites it with the base64 length
     * of the passport; the value 100 applies only before that.
     */
    private int maxProgress = 100;
    private double progress = 0;

    private View cameraPhotoBar;
    private View cameraInstructionsView;

    private ObStrings strings;

    /**
     * Builds the whole view tree in code and calls setContentView. It needs scanner (for the
     * preview size) and strings (for every label) to exist already, and it ends by starting the
     * countdown. Bars stacked at the bottom are shown or hidden later to switch between the guide,
     * upload progress and manual capture states.
     */
    private void buildLayout() {
        // root FrameLayout
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // layout will house both preview view & overlay view
        FrameLayout layout = new FrameLayout(this);
        // Fixed numeric id. The bottom container gets id 2, which the ABOVE rule on layoutParams
        // refers to.
        layout.setId(1);

        // The preview is sized from the scanner's preview dimensions, which is why
        // showCameraScannerOverlay2 prepares the scanner before calling buildLayout.
        previewView = new CameraPreviewView(this, null, scanner.mPreviewWidth, scanner.mPreviewHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP);
        previewView.setLayoutParams(params);
        layout.addView(previewView);

        // overlay
        boolean showFlash = false;

        // The flash control needs all three conditions: torch hardware support, a launching
        // intent, and EXTRA_SHOW_FLASH set to true. Otherwise it stays off.
        if (BitmapCropper.deviceSupportsTorch(this) && getIntent() != null && getIntent().getBooleanExtra(EXTRA_SHOW_FLASH, false)) {
            showFlash = true;
        }
        scanOverlay = new ScanOverlayView(this, null, showFlash, 800);
        scanOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionNormal));

        layout.addView(scanOverlay);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ABOVE, 2);
        rootLayout.addView(layout, layoutParams);

        // layout will house bottom bar
        bottomContainer = new RelativeLayout(this);
        bottomContainer.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams layoutParamsBottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomContainer.setLayoutParams(layoutParamsBottom);
        bottomContainer.setId(2);
        bottomContainer.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // 15dp in pixels
        int margin = (int) (getResources().getDisplayMetrics().density * 15.0F + 0.5F);
        layoutParams3.setMargins(0, margin, 0, margin);
        rootLayout.addView(bottomContainer, layoutParams3);

        // custom scan overlay
        if (getIntent() != null) {
            // Drops any custom overlay left from an earlier build, so a rebuild never stacks two
            // copies.
            if (customOverlayLayout != null) {
                rootLayout.removeView(customOverlayLayout);
                customOverlayLayout = null;
            }
            // Optional layout resource id from the caller. The default of -1 means no custom
            // overlay is inflated. The inflated layout is the view that rotateOverlay turns.
            int scanOverlayLayoutId = getIntent().getIntExtra("com.zenmeto.capture.scanOverlayLayoutId", -1);
            if (scanOverlayLayoutId != -1) {
                customOverlayLayout = new LinearLayout(this);
                customOverlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getLayoutInflater().inflate(scanOverlayLayoutId, customOverlayLayout);
                rootLayout.addView(customOverlayLayout);
            }
        }

        // adding info bar
        infoBar = getLayoutInflater().inflate(R.layout.bottom_info_bar, null);

        // Guide bar: visible from the start. onTick updates its text and indicator colour, and
        // processingImage and setUiToDetectionSuccess update its icon.
        if (infoBar != null) {
            FrameLayout mBottomBarContainer = new FrameLayout(this);
            // Each bottom bar sits in its own 150 dp container aligned to the bottom, so all three
            // overlap, and visibility decides which one shows.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) Util.convertDpToPixel(150, this), Gravity.BOTTOM);
            mBottomBarContainer.setLayoutParams(lp);

            mBottomBarContainer.addView(infoBar);
            rootLayout.addView(mBottomBarContainer);

            infoIcon = infoBar.findViewById(R.id.icon_info);
            infoIcon.setBackgroundResource(R.drawable.white_circle);

            guideText = infoBar.findViewById(R.id.guide_text);
            guideText.setText(strings.getText("zenmeto_configuring_scanner"));

            progressIndeterminate = infoBar.findViewById(R.id.progresss_info);
        }

        // adding percent bar
        percentBarView = getLayoutInflater().inflate(R.layout.bottom_percent_bar, null);

        // Upload progress bar. It starts GONE and is only revealed by uploadPassport.
        if (percentBarView != null) {
            FrameLayout mBottomBarContainer = new FrameLayout(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) Util.convertDpToPixel(150, this), Gravity.BOTTOM);
            mBottomBarContainer.setLayoutParams(lp);
            percentBarView.setVisibility(View.GONE);
            mBottomBarContainer.addView(percentBarView);

            rootLayout.addView(mBottomBarContainer);

            statusText = percentBarView.findViewById(R.id.guide_text);
            statusText.setText(strings.getText("zenmeto_sending_files"));

            percentIcon = percentBarView.findViewById(R.id.icon_info);
            percentProgress = percentBarView.findViewById(R.id.progresss_percent_bar);
            percentText = percentBarView.findViewById(R.id.percent);
            percentText.setText("0%");
        }

        // adding camera photo bar
        cameraPhotoBar = getLayoutInflater().inflate(R.layout.bottom_info_camera_photo, null);
        // Manual capture bar. It starts GONE and is shown by showManualCapture after a timeout.
        if (cameraPhotoBar != null) {
            FrameLayout mBottomBarContainer = new FrameLayout(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) Util.convertDpToPixel(150, this), Gravity.BOTTOM);
            mBottomBarContainer.setLayoutParams(lp);
            cameraPhotoBar.setVisibility(View.GONE);

            mBottomBarContainer.addView(cameraPhotoBar);
            rootLayout.addView(mBottomBarContainer);

            cameraGuideText = cameraPhotoBar.findViewById(R.id.tv_camera_guide_text);
            cameraGuideText.setText(strings.getText("zenmeto_camera_text"));

            View cameraButton = cameraPhotoBar.findViewById(R.id.iv_camera_button);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps are ignored while the instructions overlay is visible; the user must
                    // close it first. After that, a tap stops the countdown so it cannot expire
                    // during capture.
                    if (cameraInstructionsView.getVisibility() != View.VISIBLE) {
                        BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_CAPTURAR_FOTO.value());
                        snackbar.hide();
                        stopTimer();
                        scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionSuccess));
                        // The guide turns to the success colour before the scanner is asked to
                        // take the picture.
                        scanner.capturePicture();
                    }
                }
            });
        }

        // adding toolbar layout
        View toolbarLayout = getLayoutInflater().inflate(R.layout.toolbar_layout, null);
        ImageView iconInfoBar = null;
        TextView barTitle = null;
        RecyclerView helpTips = null;

        if (toolbarLayout != null) {
            toolbarLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
            rootLayout.addView(toolbarLayout);

            iconInfoBar = toolbarLayout.findViewById(R.id.icon_info_bar);

            barTitle = toolbarLayout.findViewById(R.id.bar_title);

            snackbar = toolbarLayout.findViewById(R.id.ob_snackbar);

            FrameLayout helpLayout = toolbarLayout.findViewById(R.id.help_layout);
            FrameLayout helpIconContainer = toolbarLayout.findViewById(R.id.icon_help_bar_container);

            helpTips = toolbarLayout.findViewById(R.id.help_tips);
            helpTips.setLayoutManager(new LinearLayoutManager(this));

            TextView tvTitleHelp = toolbarLayout.findViewById(R.id.tv_title_help);
            tvTitleHelp.setText(strings.getText("zenmeto_help_title"));

            AppCompatButton closeButton = (ObButton) toolbarLayout.findViewById(R.id.close_help_region);
            closeButton.setText(strings.getText("zenmeto_close"));

            helpIconContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View unused) {
                    BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_ABRIR_AYUDA.value());
                    // The icon is disabled until the slide animation's onComplete, so a second tap
                    // cannot start an opposite animation midway.
                    helpIconContainer.setEnabled(false);
                    if (helpLayout.getVisibility() == View.VISIBLE) {
                        hideViewAnimatedUp(helpLayout, new AnimationEndCallback() {
                            @Override
                            public void onComplete() {
                                helpIconContainer.setEnabled(true);
                            }
                        });
                        // The countdown is paused while help is open and resumed when help closes,
                        // so reading tips does not use up the capture time.
                        if (countdownTask != null)
                            countdownTask.resume();
                    } else {
                        Display display = getWindowManager().getDefaultDisplay();
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        display.getMetrics(displaymetrics);

                        helpLayout.setVisibility(View.VISIBLE);
                        // Places the help panel one full screen height above its position, so the
                        // downward animation slides it in from off screen.
                        helpLayout.setTranslationY(-displaymetrics.heightPixels);
                        if (countdownTask != null)
                            countdownTask.pause();
                        showViewAnimatedDown(helpLayout, new AnimationEndCallback() {
                            @Override
                            public void onComplete() {
                                helpIconContainer.setEnabled(true);
                            }
                        });
                    }
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_CERRAR_AYUDA.value());
                    helpIconContainer.setEnabled(false);
                    // Besides hiding help, this re-shows the preview container and the guide bar
                    // before the countdown resumes.
                    showView(layout);
                    showView(infoBar);
                    hideViewAnimatedUp(helpLayout, new AnimationEndCallback() {
                        @Override
                        public void onComplete() {
                            helpIconContainer.setEnabled(true);
                        }
                    });
                    if (countdownTask != null)
                        countdownTask.resume();
                }
            });

            ImageView popUpBackButton = toolbarLayout.findViewById(R.id.back_button);
            popUpBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // INVISIBLE rather than GONE keeps the button's space, so the toolbar layout does not
            // shift when cancellation is disabled.
            if (!getResources().getBoolean(R.bool.allowCancellation)) {
                popUpBackButton.setVisibility(View.INVISIBLE);
            }
        }

        // Full-screen instructions for manual capture. It starts hidden and is added last so it
        // sits above the other bars.
        cameraInstructionsView = getLayoutInflater().inflate(R.layout.view_instructions_camera_button, null);
        if (cameraInstructionsView != null) {
            TextView tvTitleInstrucionsPhoto = cameraInstructionsView.findViewById(R.id.tv_title_instructions_photo);
            tvTitleInstrucionsPhoto.setText(strings.getText("zenmeto_document_capture_title"));
            TextView tvDescriptionInstructionsPhoto = cameraInstructionsView.findViewById(R.id.tv_description_instructions_photo);
            tvDescriptionInstructionsPhoto.setText(strings.getText("zenmeto_instructions_camera_button"));
            FrameLayout.LayoutParams layoutParam4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            cameraInstructionsView.setLayoutParams(layoutParam4);
            cameraInstructionsView.setVisibility(View.GONE);
            cameraInstructionsView.bringToFront();
            rootLayout.addView(cameraInstructionsView);

            View closeCameraInstructionsIv = cameraInstructionsView.findViewById(R.id.iv_close_camera_instructions_view);
            closeCameraInstructionsIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_CERRAR_INSTRUCCIONES_CAPTURA_MANUAL.value());
                    hideView(cameraInstructionsView);
                    // showManualCapture paused scanning and cancelled the timer, so closing the
                    // instructions restarts the preview and starts a fresh 30 second countdown.
                    restartPreview2();
                    startTimer();
                }
            });
        }

        if (toolbarLayout != null) {
            iconInfoBar.setImageResource(R.drawable.ic_passport);
            if (infoIcon != null) {
                infoIcon.setImageResource(R.drawable.ic_passport);
            }
            barTitle.setText(strings.getText("zenmeto_bartitle_capturepassport"));
        }

        if (helpTips != null) {
            helpTips.setAdapter(new HelpTipsAdapter(this, 7));
        }

        setContentView(rootLayout);

        // The timer starts only after setContentView, because onTick writes to guideText, snackbar
        // and scanOverlay, all created above.
        startTimer();
    }

    private Timer timer;
    private CountdownTask countdownTask;
    private volatile long secondsLeft;

    /**
     * A new Timer is created each time, because a Timer cannot be rescheduled once cancelled. The
     * task is scheduled with no delay and a one-second period, and the field keeps it reachable
     * for pause and resume from the help panel.
     */
    private void startTimer() {
        timer = new Timer();
        countdownTask = new CountdownTask(30L, this);
        timer.schedule(countdownTask, 0, 1000);
    }

    /**
     * Timer.cancel discards the scheduled CountdownTask, so neither onTick nor onExpired fires
     * again until startTimer runs.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Switches from automatic scanning to manual photo capture. It pauses the scanner, resets its
     * detection timing, cancels the countdown, and replaces the guide and upload bars with the
     * instructions and the camera button bar.
     */
    private void showManualCapture() {
        scanner.pauseScanning();
        scanner.resetTimesForDetection();

        scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionNormal));
        snackbar.hide();
        stopTimer();
        hideView(infoBar);
        hideView(percentBarView);
        showView(cameraInstructionsView);
        showView(cameraPhotoBar);
    }

    private void showCameraScannerOverlay2() {
        Logger.getInstance().debug(TAG, "showCameraScannerOverlay()");
        BAM.sendEvent(BamTypes.INICIO_CAPTURA_PASAPORTE, null);

        // Both the platform action bar and the support action bar are hidden, so the toolbar built
        // in buildLayout is the only bar on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        try {
            scanRect = new Rect();
            deviceOrientation = ORIENTATION_PORTRAIT;

            // The scanner starts in portrait. It must be prepared before buildLayout, which reads
            // its preview size. Any exception here ends the activity through showCameraError with
            // code 10013.
            scanner = new PassportScanner(this, deviceOrientation);
            scanner.prepareScanner();

            buildLayout();
            // The listener is only created here. onResume enables it, and onPause and onDestroy
            // disable it.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (!processing) {
                        handleOrientation(orientation);
                    }
                }
            };
        } catch (Exception e) {
            showCameraError(e);
        }
    }

    /**
     * Returns null until showCameraScannerOverlay2 has built the overlay, and again after
     * onDestroy clears it.
     */
    public Rect getTorchRect() {
        if (scanOverlay == null)
            return null;
        return scanOverlay.getTorchRect();
    }

    /**
     * super is not called, so back never closes the screen directly. It shows the cancel dialog
     * only when the allowCancellation resource is true, and otherwise does nothing.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getBoolean(R.bool.allowCancellation)) {
            showCancelProcessDialog();
        }
        Logger.getInstance().debug(TAG, "onBackPressed()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.getInstance().debug(TAG, "onCreate()");

        interactWithSaas = getIntent().getBooleanExtra("interactWithSaas", false);

        // Only logs a warning when more than one instance exists; creation continues either way.
        if (++instanceCount != 1) {
            Logger.getInstance().info(TAG, String.format("INTERNAL WARNING: There are %d (not 1) PassportIOActivity allocations!", instanceCount));
        }


        final Intent scanIntent = getIntent();

        setTheme(getApplicationInfo().theme);

        BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA, BAMScreens.CAPTURA_PASAPORTE.value());
        BAM.sendEvent(BamTypes.INICIO_PROCESO_PASAPORTE, null);

        // Make sure the activity is declared correctly in the manifest
        final String misconfiguredMessage = BitmapCropper.checkActivityDeclaration(getPackageManager().resolveActivity(scanIntent, PackageManager.MATCH_DEFAULT_ONLY), PassportActivity.class);
        if (null != misconfiguredMessage) {
            throw new RuntimeException(misconfiguredMessage);
        }

        // Restores the pending permission flag after recreation, so a permission request is not
        // repeated while its dialog is still open.
        if (null != savedInstanceState) {
            waitingForPermission = savedInstanceState.getBoolean("com.zenmeto.capture.waitingForPermission");
        }

        // Must come before any toast or layout, since every user-facing text here goes through
        // strings.
        strings = new ObStrings(this);

        // An unsupported processor ends the activity with code 10013. Every other device or camera
        // failure in this class also uses 10013.
        if (!DetectorNativeMethods.processorSupported()) {
            final Toast toast = Toast.makeText(PassportActivity.this, strings.getText("zenmeto_capture_no_device_support"),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -75);
            toast.show();
            finishWithResult(10013, null);
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!waitingForPermission) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                            Logger.getInstance().debug(TAG, "permission denied to camera - requesting it");
                            String[] permissions = {Manifest.permission.CAMERA};
                            waitingForPermission = true;
                            // Request code 11 is the only one handled in
                            // onRequestPermissionsResult. Setting the flag first keeps the onPause
                            // that the dialog triggers from finishing the activity.
                            requestPermissions(permissions, 11);
                        } else {
                            if (checkCamera2())
                                showCameraScannerOverlay2();
                        }
                    }
                } else {
                    if (checkCamera2()) {
                        // requestWindowFeature has to run before setContentView, which buildLayout
                        // calls inside showCameraScannerOverlay2.
                        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        showCameraScannerOverlay2();
                    }
                }
            } catch (Exception e) {
                showCameraError(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.getInstance().debug(TAG, "onDestroy()");
        // The overlay is cleared first. Because setFlashOn checks scanOverlay before calling the
        // scanner, that later call does nothing here.
        scanOverlay = null;
        instanceCount--;

        if (orientationListener != null) {
            orientationListener.disable();
        }

        setFlashOn(false);

        stopTimer();

        if (scanner != null) {
            scanner.endScanning();
            scanner = null;
        }
        super.onDestroy();
    }

    /**
     * Runs when the countdown runs out. The first expiry offers manual capture if
     * allowCameraButtonOnTimeout is true. Once the camera bar is visible, or if the option is off,
     * a later expiry finishes with code 10005. While processing, expiry is ignored.
     */
    @Override
    public void onExpired() {
        if (!processing) {
            if (getResources().getBoolean(R.bool.allowCameraButtonOnTimeout) && cameraPhotoBar.getVisibility() == View.GONE)
                showManualCapture();
            else {
                Intent data = new Intent();
                data.putExtra("scan_side_extra", 800);
                finishWithResult(10005, data);
            }
        }
    }

    /**
     * Logs the message, sends it as a BAM error event, and finishes with code 10001.
     */
    public void onPassportDetectedError(String msg) {
        Logger.getInstance().error(TAG, msg);
        BAM.sendEvent(BamTypes.ERROR_PROCESO_PASAPORTE, msg);
        Intent data = new Intent();
        data.putExtra("scan_side_extra", 800);
        finishWithResult(10001, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.getInstance().info(TAG, "onPause()");
        stopTimer();
        if (orientationListener != null) {
            orientationListener.disable();
        }
        setFlashOn(false);

        if (scanner != null) {
            scanner.pauseScanning();
        }

        // Leaving the screen cancels the capture with code 10006. It does not when the permission
        // dialog caused the pause, or while an image is being processed or uploaded.
        if (!waitingForPermission && !processing) {
            Intent data = new Intent();
            data.putExtra("scan_side_extra", 800);
            finishWithResult(10006, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 11) {
            waitingForPermission = false;

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkCamera2()) {
                    showCameraScannerOverlay2();
                    // onResume was called earlier but returned because waitingForPermission was
                    // true. It is called again here so that the preview starts now that the
                    // scanner and layout exist.
                    onResume();
                }
            } else {
                makeCenterToast(strings.getText("zenmeto_camera_permission_rejected"));

                // We need an Intent result even though the scan was cancelled
                Intent data = new Intent();
                data.putExtra("scan_side_extra", 800);
                // A denied or dismissed request, including an empty grantResults array, finishes
                // with code 10020 and an extra step code.
                data.putExtra("extra_step_code", 7);
                finishWithResult(10020, data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.getInstance().debug(TAG, "onResume()");

        if (processing)
            return;

        if (waitingForPermission) {
            // this should only happen when we are waiting for user permission.
            // we will soon be called again when we have gotten the OK.
            return;
        }

        BitmapCropper.prepareForResume();


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The screen is kept on and locked to portrait. Rotation is handled only by moving the
        // overlay in handleOrientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        orientationListener.enable();

        // If the scanner cannot attach to the preview surface, the activity shows a toast and ends
        // with 10013. On success the flash is explicitly switched off.
        if (!restartPreview2()) {
            Logger.getInstance().error(TAG, "Could not connect to camera.");

            makeCenterToast(strings.getText("zenmeto_capture_camera_unexpected_fail"));
            finishWithResult(10013, null);
        } else {
            setFlashOn(false);
        }

        // Re-applies the stored rotation. handleOrientation skips it if, after the scanner offset,
        // it matches lastRotation.
        handleOrientation(lastRotation);

        processing = false;
    }

    /**
     * Resumes the scanner on the preview's SurfaceHolder. Only on success is the bottom container
     * made visible again, undoing the INVISIBLE set after a detection.
     */
    private boolean restartPreview2() {
        Logger.getInstance().debug(TAG, "restartPreview()");

        assert previewView != null;

        boolean success = scanner.resumeScanning(previewView.getSurfaceHolder());
        if (success) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
        return success;
    }

    /**
     * Make a long toast.
     *
     * @param text text to show
     */
    private void makeCenterToast(final String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.zenmeto.capture.waitingForPermission", waitingForPermission);
    }

    /**
     * Returns true only when BitmapCropper reports supported hardware. Unsupported hardware and
     * CameraUnavailableException each show a toast, finish with 10013, and fall through to return
     * false, so callers simply skip building the overlay.
     */
    private boolean checkCamera2() {
        Logger.getInstance().info(TAG, "checkCamera()");
        try {
            if (BitmapCropper.hardwareSupported())
                return true;
            else {
                Toast toast = Toast.makeText(PassportActivity.this, strings.getText("zenmeto_capture_no_device_support"),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -75);
                toast.show();
                finishWithResult(10013, null);
            }
        } catch (CameraUnavailableException e) {
            Toast toast = Toast.makeText(PassportActivity.this, strings.getText("zenmeto_capture_camera_connect_fail"),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -75);
            toast.show();
            finishWithResult(10013, null);
        }
        return false;
    }

    /**
     * Uses the scanner's current flash state as the source of truth, so the overlay icon cannot
     * drift from the hardware state.
     */
    void toggleFlash() {
        setFlashOn(!scanner.isFlashOn());
    }


    /**
     * Only calls scanner.triggerAutoFocus(true); it does not go through setFlashOn.
     */
    void turnOnFlash() {
        scanner.triggerAutoFocus(true);
    }

    /**
     * The work is posted to the UI thread because it changes views. For example, 5 seconds always
     * shows the plain-surface hint, while 12 seconds with SCAN_NO_DETECTION shows the snackbar
     * error and red colours.
     */
    @Override
    public void onTick(final long seconds) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                secondsLeft = seconds;
                // The first three reported seconds (0 to 2) keep the configuring message.
                if (seconds >= 0 && seconds <= 2) {
                    guideText.setText(strings.getText("zenmeto_configuring_scanner"));
                } else {
                    // Up to 7 seconds, including any negative value that fails the first test,
                    // shows the plain-surface hint whatever the mode.
                    if (seconds <= 7) {
                        guideText.setText(strings.getText("zenmeto_put_doc_plain_surface"));
                    } else {
                        switch (uiMessageMode) {
                            case RESTORE_GUIDE_STATUS:
                                snackbar.hide();
                                guideText.setText(strings.getText("zenmeto_put_doc_plain_surface"));
                                progressIndeterminate.setColor(R.color.sep_line_color, false);
                                scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionNormal));
                                break;
                            case SCAN_ALMOST_DETECTION:
                                snackbar.hide();
                                guideText.setText(strings.getText("zenmeto_scanning_is_near"));
                                progressIndeterminate.setColor(R.color.sep_line_color, false);
                                scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionNormal));
                                break;
                            case HOLD_POSITION:
                                snackbar.hide();
                                guideText.setText(strings.getText("zenmeto_scanning_is_near"));
                                progressIndeterminate.setColor(R.color.sep_line_color, false);
                                scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionNormal));
                                break;
                            // The only mode that shows the snackbar and switches the indicator and
                            // guide to error colours. Every other mode hides the snackbar and
                            // restores the normal colours.
                            case SCAN_NO_DETECTION:
                                snackbar.setMessage(strings.getText("zenmeto_error_no_detect_anything"));
                                snackbar.show();
                                guideText.setText(strings.getText("zenmeto_put_doc_plain_surface"));
                                progressIndeterminate.setColor(R.color.red_fail, false);
                                scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionError));
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * No-op callbacks. Transaction, device, progress message and results events are not used on
     * this screen.
     */
    @Override
    public void onNewTransactionOk() {

    }

    @Override
    public void onNewTransactionError(String error) {

    }

    @Override
    public void onNewDeviceFinish() {

    }

    @Override
    public void onNewDeviceError(String error) {

    }

    @Override
    public void onUploadError(int errorCode, String error) {
        Intent intent = new Intent();
        BAM.sendEvent(BamTypes.ERROR_PROCESO_SUBIR_DOC, error);
        // Only in upload-and-check mode do codes -12 to -20 inclusive finish with 10012. For
        // example, -15 in that mode gives 10012, while -15 without it, or -11 in either mode,
        // gives 10009.
        if (Session.get().isUploadAndCheck() && (errorCode == -12 || errorCode == -13 || errorCode == -14 || errorCode == -15 || errorCode == -16 || errorCode == -17 || errorCode == -18 || errorCode == -19 || errorCode == -20)) {
            intent.putExtra("scan_side_extra", 800);
            finishWithResult(10012, intent);
        } else {
            intent.putExtra("scan_side_extra", 800);
            finishWithResult(10009, intent);
        }
    }

    /**
     * Swaps the progress display for a green check and the success text. It then waits one second
     * so the user sees it before returning the result Intent with code 800.
     */
    @Override
    public void onUploadFinish() {
        BAM.sendEvent(BamTypes.FIN_SUBIR_DOCUMENTO, BamDocumentType.PASAPORTE.value());
        BAM.sendEvent(BamTypes.FIN_PROCESO_SUBIR_DOC, null);
        hideView(percentProgress);
        hideView(percentText);
        percentText.setText("");
        percentIcon.setBackgroundResource(R.drawable.green_circle);
        percentIcon.setImageResource(R.drawable.check);
        statusText.setText(strings.getText("zenmeto_perfect"));
        int DURATION_ICON = 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithResult(800, resultIntent);
            }
        }, DURATION_ICON);
    }

    @Override
    public void setProgressMessage(String message) {

    }

    /**
     * Called when an upload restarts. It clears both the accumulated counter and the visible bar
     * and label.
     */
    @Override
    public void resetProgress() {
        progress = 0;
        percentProgress.setProgress(0);
        percentText.setText("0%");
    }

    /**
     * Each call adds its argument to a running total. The bar shows the raw total, while the label
     * shows the total as a percent of maxProgress, truncated and capped at 100.
     */
    @Override
    public void updateProgress(int progress) {
        this.progress += progress;

        percentProgress.setProgress((int) this.progress);

        // For example, with maxProgress 4000 and increments of 1000 and 1500, the total is 2500,
        // giving 62.5, shown as "62%". A total of 5000 gives 125, shown as "100%".
        Double aux = (this.progress / maxProgress) * 100;
        String auxSsring = String.valueOf(aux > 100 ? (long) 100 : (long) (double) aux);
        percentText.setText(auxSsring + "%");
    }

    @Override
    public void onResults(ResultsResponse response) {
        // do nothing in this view
    }

    @Override
    public void onResultsError(String error, int errorCode) {
        // do nothing in this view
    }

    /**
     * Marks the start of image processing. From here the processing flag blocks timeouts,
     * orientation updates and the finish in onPause. The guide bar turns yellow with the
     * processing message.
     */
    public void processingImage() {
        processing = true;
        stopTimer();
        infoIcon.setImageResource(R.drawable.check);
        showView(infoIcon);
        stopTimer();
        if (infoIcon != null && guideText != null) {
            infoIcon.setImageResource(R.drawable.check);
            infoIcon.setBackgroundResource(R.drawable.yellow_circle);
            guideText.setText(strings.getText("zenmeto_processing_image"));
            progressIndeterminate.setColor(R.color.yellow_intermediate, false);
        }
    }

    /**
     * Hides the indeterminate indicator and shows the green check with the success text. Nothing
     * happens if the guide bar was not inflated.
     */
    public void setUiToDetectionSuccess() {
        if (infoIcon != null && guideText != null) {
            hideView(progressIndeterminate);
            infoIcon.setImageResource(R.drawable.check);
            infoIcon.setBackgroundResource(R.drawable.green_circle);
            guideText.setText(strings.getText("zenmeto_perfect"));
        }
    }

    /**
     * Only stores the mode. It takes effect on the next onTick once more than seven seconds are
     * reported.
     */
    public void setUiInteractiveMessages(int newMode) {
        uiMessageMode = newMode;
    }

    /**
     * getSystemService is cast without a null check. Any failure, including a missing VIBRATE
     * permission, is logged rather than thrown, so vibration is best effort.
     */
    public void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(vibratePattern, -1);
        } catch (SecurityException e) {
            Logger.getInstance().error("detector", "Could not activate vibration feedback. Please add <uses-permission android:name=\"android.permission.VIBRATE\" /> to your application's manifest.");
        } catch (Exception e) {
            Logger.getInstance().warn("detector", "Exception while attempting to vibrate: " + e);
        }
    }

    /**
     * Returns early without updating lastRotation when the surface view is missing, so the next
     * orientation event will try again.
     */
    private void updateScanRect(int rotation) {
        View surfaceView = previewView.getSurfaceView();
        if (null == surfaceView) {
            Logger.getInstance().warn("detector", "surface view is null.. recovering... rotation might be weird.");
            return;
        }
        Logger.getInstance().debug(TAG, "SurfaceView resolution: " + surfaceView.getWidth() + "x" + surfaceView.getHeight());

        // The scanner returns the guide frame relative to the surface view. Shifting top and
        // bottom by the surface's top offset converts it to the overlay's coordinates.
        scanRect = scanner.getGuideFrame(surfaceView.getWidth(), surfaceView.getHeight());

        // inset top and bottom by surfaceView top
        scanRect.top += surfaceView.getTop();
        scanRect.bottom += surfaceView.getTop();

        scanOverlay.setGuideAndRotation(scanRect, rotation);

        lastRotation = rotation;
    }

    private void handleOrientation(int orientation) {
        // OrientationEventListener reports -1 when the device is flat, and negative values are
        // ignored.
        if (orientation >= 0) {
            if (scanner != null) {
                orientation += scanner.getRotationalOffset();
                // Adds the scanner's rotational offset and wraps once. For example, a sensor
                // reading of 350 with an offset of 90 gives 440, then 80.
                if (orientation > 360) {
                    orientation -= 360;
                }
                int rotation = -1;
                // Only readings within 15 degrees of 0, 90, 180 or 270 count. Readings in between
                // leave rotation at -1 and are ignored, so small tilts do not flip the overlay.
                // For example, 80 maps to 90 and LANDSCAPE_LEFT, while 30 is ignored.
                if ((orientation < 15) || (orientation > 345)) {
                    rotation = 0;
                    deviceOrientation = ORIENTATION_PORTRAIT;
                } else if ((orientation > 75) && (orientation < 105)) {
                    deviceOrientation = ORIENTATION_LANDSCAPE_LEFT;
                    rotation = 90;
                } else if ((orientation > 165) && (orientation < 195)) {
                    deviceOrientation = ORIENTATION_PORTRAIT_UPSIDE_DOWN;
                    rotation = 180;
                } else if ((orientation > 255) && (orientation < 285)) {
                    deviceOrientation = ORIENTATION_LANDSCAPE_RIGHT;
                    rotation = 270;
                }

                if (rotation < 0 || rotation == lastRotation) {
                    return;
                }
                Logger.getInstance().debug(TAG, "onOrientationChanged(" + rotation + ") calling setDeviceOrientation(" + deviceOrientation + ")");
                scanner.setDeviceOrientation(deviceOrientation);
                // After the scanner and guide frame are updated, rotateOverlay receives the
                // rotation negated modulo 360: 90 becomes 270, 270 becomes 90, and 0 and 180 are
                // unchanged.
                updateScanRect(rotation);

                // Animation orientation
                if (rotation == 90) {
                    rotateOverlay(270);
                } else if (rotation == 270) {
                    rotateOverlay(90);
                } else {
                    rotateOverlay(rotation);
                }
            }
        }
    }


    /**
     * The exception is not inspected. Every camera setup failure gets the same toast and code
     * 10013.
     */
    private void showCameraError(Exception e) {
        Toast toast = Toast.makeText(PassportActivity.this, strings.getText("zenmeto_capture_camera_unexpected_fail"), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, -75);
        toast.show();
        finishWithResult(10013, null);
    }

    /**
     * Handles the first preview frame. It gives the overlay the surface view bounds, forces
     * portrait with a zero-degree guide frame, and clears any detection drawing with an empty
     * DetectionInfo.
     */
    void onFirstFrame2(int orientation) {
        Logger.getInstance().debug(TAG, "onFirstFrame(" + orientation + ")");

        View surfaceView = previewView.getSurfaceView();

        if (scanOverlay != null) {
            Rect rect = new Rect(surfaceView.getLeft(),
                    surfaceView.getTop(),
                    surfaceView.getRight(),
                    surfaceView.getBottom());

            scanOverlay.setCameraPreviewRect(rect);
        }

        deviceOrientation = ORIENTATION_PORTRAIT;
        updateScanRect(0); // initial screen orientation is right side up portrait

        // A mismatch is only logged, and the activity keeps its portrait state.
        if (orientation != deviceOrientation) {
            Logger.getInstance().warn("detector", "the orientation of the scanner doesn't match the orientation of the activity");
        }

        showDetectionInfo(new DetectionInfo());
    }

    void showDetectionInfo(DetectionInfo detectionInfo) {
        scanOverlay.setDetectionInfo(detectionInfo);
    }

    void onPassportDetected2(Bitmap passportBitmap, DetectionInfo info) {
        Logger.getInstance().debug(TAG, "onPassportDetected()");

        // Set before finishing, so finishWithResult does not repeat FIN_CAPTURA_PASAPORTE.
        detected = true;

        BAM.sendEvent(BamTypes.FIN_CAPTURA_PASAPORTE, null);

        if (scanner != null) {
            scanner.pauseScanning();
        }

        // Hiding the bottom container stops further interaction with it. restartPreview2 shows it
        // again.
        bottomContainer.setVisibility(View.INVISIBLE);

        float size;
        // The scale fits the passport width to the guide's right edge, using 85% in portrait and
        // 95% in landscape. For example, scanRect.right 1000 and passportWidth 1250 give 0.8 ×
        // 0.85 = 0.68.
        if (deviceOrientation == ORIENTATION_PORTRAIT || deviceOrientation == ORIENTATION_PORTRAIT_UPSIDE_DOWN) {
            size = (float) scanRect.right / scanner.passportWidth * (float) 0.85;
        } else {
            size = (float) scanRect.right / scanner.passportWidth * (float) 0.95;
        }

        Matrix matrix = new Matrix();
        Logger.getInstance().debug(TAG, "Scale factor: " + size);
        matrix.postScale(size, size);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(passportBitmap, 0, 0,
                passportBitmap.getWidth(), passportBitmap.getHeight(), matrix, false);

        // The overlay shows only the scaled copy; the unscaled bitmap goes into the result Intent.
        scanOverlay.setBitmap(resizedBitmap);

        resultIntent = new Intent();

        BitmapCropper.putBitmapExtra(resultIntent, passportBitmap);

        // Uploads only when SaaS interaction was requested and either there is no workflow or it
        // asks to send after this step. Otherwise the result returns immediately with code 800.
        if (interactWithSaas && (Session.get().getWorkflow() == null || Session.get().getWorkflow().sendAfterStep()))
            uploadPassport(passportBitmap);
        else
            finishWithResult(800, resultIntent);
    }

    /**
     * The scanner is called only when both the preview and the overlay exist. The overlay's torch
     * icon changes only if the scanner reports the switch succeeded.
     */
    void setFlashOn(boolean shouldGoOn) {
        boolean result = previewView != null && scanOverlay != null &&
                scanner.setFlashOn(shouldGoOn);

        if (result) {
            scanOverlay.setTorchOn(shouldGoOn);
        }
    }

    /**
     * A zero-duration animation with fillAfter applies the rotation at once and keeps it, turning
     * the custom overlay about its centre. Nothing happens when no custom overlay was supplied.
     */
    private void rotateOverlay(float degrees) {
        if (customOverlayLayout != null) {
            float pivotX = customOverlayLayout.getWidth() / 2;
            float pivotY = customOverlayLayout.getHeight() / 2;
            RotateAnimation r = new RotateAnimation(0, degrees, pivotX, pivotY);
            r.setDuration(0);
            r.setRepeatCount(0);
            r.setFillAfter(true);

            customOverlayLayout.setAnimation(r);
        }
    }

    /**
     * Sends the end-of-screen event and the end-of-process event, plus the end-of-capture event
     * unless a detection already sent it. Then it sets the result, which may carry null data, and
     * finishes.
     */
    private void finishWithResult(int resultCode, Intent data) {
        BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, BAMScreens.CAPTURA_PASAPORTE.value());
        if (!detected)
            BAM.sendEvent(BamTypes.FIN_CAPTURA_PASAPORTE, null);
        BAM.sendEvent(BamTypes.FIN_PROCESO_PASAPORTE, null);

        setResult(resultCode, data);
        finish();
    }

    /**
     * A null bitmap goes to the error path (code 10001) before any upload events are sent.
     */
    private void uploadPassport(Bitmap passportBitmap) {
        if (null == passportBitmap) {
            onPassportDetectedError("Could not find result bitmap");
            return;
        }
        BAM.sendEvent(BamTypes.INICIO_PROCESO_SUBIR_DOC, null);
        BAM.sendEvent(BamTypes.INICIO_SUBIR_DOCUMENTO, BamDocumentType.PASAPORTE.value());

        hideView(infoBar);
        hideView(cameraPhotoBar);
        percentBarView.setVisibility(View.VISIBLE);
        // The progress bar starts 150 dp below its place, one bar height, and animates up into
        // view.
        percentBarView.setTranslationY(Util.convertDpToPixel(150, this));
        showViewAnimatedBottomUp(percentBarView);

        // The bitmap is stored in Session as a quality-100 JPEG, and the upload sends the
        // session's base64 form of it.
        byte[] passportFile = Util.bitmapToJPEGByteArray(passportBitmap, 100);
        Session.get().setPassport(passportFile);
        String base64 = Session.get().getPassportInBase64();

        // The base64 length becomes the progress maximum, so the increments passed to
        // updateProgress are read in the same units.
        maxProgress = Session.get().getPassportLengthInBase64();
        progress = 0;
        Logger.getInstance().debug(TAG, "MAXPROGRESS: " + maxProgress);
        percentProgress.setMax(maxProgress);
        percentProgress.setProgress((int) progress);

        SaasPresenter uploadPassportPresenter = new SaasPresenter(this, this);
        // Upload-and-check mode picks the checking upload. The same flag later decides which error
        // codes in onUploadError map to 10012.
        if (Session.get().isUploadAndCheck()) {
            uploadPassportPresenter.uploadAndCheckFile("img_passport", base64);
        } else {
            uploadPassportPresenter.uploadFile("img_passport", base64);
        }
    }
}
