/*
 * Runs one card-side capture step. onCreate checks processor support and camera permission,
 * startScanner checks the camera and builds the preview and overlay, and resumeScanner starts
 * scanning with a once-per-second countdown. The inner CardScanner feeds frames to the native
 * detector and writes detection state into uiMode and processing, which the timer callbacks read
 * on the UI thread to update the guidance. A captured bitmap is either returned at once or handed
 * to SaasPresenter, whose progress and result callbacks drive the percent bar. Every exit goes
 * through finishWithResult, and the finished flag limits it to one result.
 */
package com.zenmeto.sdk.cardio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.zenmeto.sdk.utils.EnvConfig;
import com.zenmeto.sdk.utils.ObStrings;
import com.zenmeto.sdk.utils.Util;

import java.util.Timer;

/**
 * Capture of one side of the ID card (scan_side_extra 500 front, 600 back). The document is
 * captured when the detector sees it whole in the guide; when the step's time runs out the manual
 * photo button takes over (or, without it, the step fails with 10005). The picture is returned as
 * result 500/600 with its HD image, uploaded first (img_doc_front / img_doc_reverse, checked when
 * the session asks for it) when the step talks to the backend. Failures return their code with
 * scan_side_extra and extra_step_code.
 */
public class CardIOActivity extends BaseActivity implements CountdownTask.CountdownListener, SaasMVP.View,
        View.OnClickListener {

    private static final String TAG = CardIOActivity.class.getSimpleName();
    public static final String EXTRA_SHOW_FLASH = "com.zenmeto.capture.show flash";
    public static final String EXTRA_SCAN_SIDE = "scan_side_extra";
    /**
     * Pattern for the capture confirmation: no delay, 70 ms on, 10 ms off, 40 ms on; vibrate is
     * passed -1 so it plays once.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{0, 70, 10, 40};

    /**
     * 500 for the front or 600 for the back; this is also the success result code, so
     * finishWithResult treats any other code as a failure.
     */
    private int side;
    private boolean interactWithSaas;
    private ObStrings strings;
    private CardScanner scanner;
    private CameraPreviewView previewView;
    private ScanOverlayView scanOverlay;
    private View infoBar;
    private TextView guideText;
    private ImageView infoIcon;
    private ObProgressIndeterminate progressIndeterminate;
    private View percentBar;
    private ObProgressPercent percentProgress;
    private TextView percentText;
    private View cameraPhotoBar;
    private View cameraInstructions;
    private ObSnackbar snackbar;
    private Timer timer;
    private CountdownTask countdownTask;
    /**
     * Latest detection state reported by the scanner; onTick reads it only when the tick value is
     * above 7.
     */
    private int uiMode = PassportActivity.RESTORE_GUIDE_STATUS;
    /**
     * Set when the scanner starts processing a capture; from then on the timer callbacks and
     * resumeScanner do nothing.
     */
    private boolean processing;
    /**
     * Set by the first finishWithResult call, so later calls return without setting a second
     * result.
     */
    private boolean finished;
    /**
     * Built in onCardCaptured and kept so that onUploadFinish can return the same image after the
     * upload.
     */
    private Intent resultIntent;
    private double progress;
    /**
     * progress counts in the same units as maxProgress, which upload sets to the base64 length of
     * the image; 100 holds only until an upload starts.
     */
    private double maxProgress = 100;

    /** The card side's scanner, telling this screen. */
    private class CardScanner extends DocumentCameraScanner {

        CardScanner() {
            super(CardIOActivity.this, PassportActivity.ORIENTATION_PORTRAIT);
        }

        @Override
        protected void scan(DetectorNativeMethods detector, byte[] frame, int width, int height, DetectionInfo info) {
            detector.nScanCard(frame, width, height, deviceOrientation, info);
        }

        @Override
        protected void onFirstFrame(int orientation) {
            // The overlay draws in the container's coordinates, but the guide frame is computed
            // relative to the surface, so it is shifted by the surface's left and top. For
            // example, a guide at (40, 300) in a surface whose top is 120 is drawn at (40, 420).
            View surface = previewView.getSurfaceView();
            scanOverlay.setCameraPreviewRect(new Rect(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));
            Rect guide = getGuideFrame(surface.getWidth(), surface.getHeight());
            guide.offset(surface.getLeft(), surface.getTop());
            scanOverlay.setGuideAndRotation(guide, 0);
        }

        @Override
        protected void onDetectionInfo(DetectionInfo info) {
            scanOverlay.setDetectionInfo(info);
        }

        @Override
        protected void onUiMode(int mode) {
            uiMode = mode;
        }

        @Override
        protected void onProcessing() {
            // Stopping the timer keeps an expiry during processing from switching to manual
            // capture or failing the step; the flag covers ticks already posted.
            processing = true;
            stopTimer();
            infoIcon.setImageResource(R.drawable.check);
            infoIcon.setBackgroundResource(R.drawable.yellow_circle);
            guideText.setText(strings.getText("zenmeto_processing_image"));
        }

        @Override
        protected void onCaptured(Bitmap bitmap, DetectionInfo info) {
            onCardCaptured(bitmap);
        }

        @Override
        protected void onCaptureError(String message) {
            Logger.getInstance().error(TAG, message);
            // A capture error reported by the scanner ends the step with 10001.
            finishWithResult(10001, null);
        }
    }

    private boolean isFront() {
        return side == 500;
    }

    private String evidenceType() {
        return isFront() ? "img_doc_front" : "img_doc_reverse";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing side extra defaults to the front (500).
        side = getIntent().getIntExtra(EXTRA_SCAN_SIDE, 500);
        interactWithSaas = getIntent().getBooleanExtra("interactWithSaas", false);
        strings = new ObStrings(this);
        setContentView(R.layout.zenmeto_activity_card_io);

        BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA,
                (isFront() ? BAMScreens.CAPTURA_ANVERSO : BAMScreens.CAPTURA_REVERSO).value());
        BAM.sendEvent(isFront() ? BamTypes.INICIO_PROCESO_ANVERSO : BamTypes.INICIO_PROCESO_REVERSO, null);

        initViews();

        // Processor support is checked before camera permission, so an unsupported device fails
        // with 10013 without being asked for the permission.
        if (!DetectorNativeMethods.processorSupported()) {
            showToast(strings.getText("zenmeto_capture_no_device_support"), true);
            finishWithResult(10013, null);
        } else if (hasCameraPermission()) {
            startScanner();
        } else {
            requestCamera();
        }
    }

    private void initViews() {
        ((TextView) findViewById(R.id.bar_title)).setText(
                strings.getText(isFront() ? "zenmeto_bartitle_capturefront" : "zenmeto_bartitle_captureback"));
        findViewById(R.id.icon_info_bar_container).setVisibility(View.GONE);
        infoBar = findViewById(R.id.bottom_info_bar);
        guideText = infoBar.findViewById(R.id.guide_text);
        infoIcon = infoBar.findViewById(R.id.icon_info);
        progressIndeterminate = infoBar.findViewById(R.id.progresss_info);
        guideText.setText(strings.getText("zenmeto_configuring_scanner"));
        percentBar = findViewById(R.id.bottom_percent_bar);
        percentProgress = percentBar.findViewById(R.id.progresss_percent_bar);
        percentText = percentBar.findViewById(R.id.percent);
        ((TextView) percentBar.findViewById(R.id.guide_text)).setText(strings.getText("zenmeto_sending_files"));
        cameraPhotoBar = findViewById(R.id.card_io_photo_bar);
        ((TextView) cameraPhotoBar.findViewById(R.id.tv_camera_guide_text)).setText(strings.getText("zenmeto_camera_text"));
        cameraPhotoBar.findViewById(R.id.iv_camera_button).setOnClickListener(this);
        cameraInstructions = findViewById(R.id.card_io_photo_instructions);
        ((TextView) cameraInstructions.findViewById(R.id.tv_title_instructions_photo)).setText(
                strings.getText(isFront() ? "zenmeto_bartitle_capturefront" : "zenmeto_bartitle_captureback"));
        ((TextView) cameraInstructions.findViewById(R.id.tv_description_instructions_photo)).setText(
                strings.getText("zenmeto_instructions_camera_button"));
        cameraInstructions.findViewById(R.id.iv_close_camera_instructions_view).setOnClickListener(this);
        snackbar = findViewById(R.id.ob_snackbar);
        findViewById(R.id.back_button).setOnClickListener(this);
        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            findViewById(R.id.back_button).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.icon_help_bar_container).setOnClickListener(this);
        findViewById(R.id.close_help_region).setOnClickListener(this);
        ((ObButton) findViewById(R.id.close_help_region)).setText(strings.getText("zenmeto_close"));
        ((TextView) findViewById(R.id.tv_title_help)).setText(strings.getText("zenmeto_help_title"));
        RecyclerView helpTips = findViewById(R.id.help_tips);
        helpTips.setLayoutManager(new LinearLayoutManager(this));
        // The help tips get the step number, 2 for the front and 3 for the back, the same numbers
        // finishWithResult puts in extra_step_code.
        helpTips.setAdapter(new HelpTipsAdapter(this, isFront() ? 2 : 3));
    }

    private void startScanner() {
        // A missing camera and one that cannot be opened both end the step with 10013; only the
        // message shown differs.
        try {
            if (!BitmapCropper.hardwareSupported()) {
                showToast(strings.getText("zenmeto_capture_no_device_support"), true);
                finishWithResult(10013, null);
                return;
            }
        } catch (CameraUnavailableException e) {
            showToast(strings.getText("zenmeto_capture_camera_connect_fail"), true);
            finishWithResult(10013, null);
            return;
        }
        BAM.sendEvent(isFront() ? BamTypes.INICIO_CAPTURA_ANVERSO : BamTypes.INICIO_CAPTURA_REVERSO, null);
        scanner = new CardScanner();
        // The preview view is sized from the scanner's preview dimensions, which are read only
        // after prepareScanner.
        scanner.prepareScanner();
        FrameLayout container = findViewById(R.id.card_io_preview);
        previewView = new CameraPreviewView(this, null, scanner.mPreviewWidth, scanner.mPreviewHeight);
        container.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The flash control is shown only when the device has a flash and the caller asked for it
        // with EXTRA_SHOW_FLASH.
        boolean showFlash = BitmapCropper.deviceSupportsTorch(this) && getIntent().getBooleanExtra(EXTRA_SHOW_FLASH, false);
        scanOverlay = new ScanOverlayView(this, null, showFlash, side);
        scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionNormal));
        container.addView(scanOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // After a permission grant the activity is already resumed, and onResume ran while scanner
        // was still null, so scanning has to be resumed here. When this is called from onCreate,
        // the later onResume does it instead.
        if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            resumeScanner();
        }
    }

    private void resumeScanner() {
        if (scanner == null || processing || finished) {
            return;
        }
        BitmapCropper.prepareForResume();
        // If scanning cannot resume, the step ends with 10013 and the countdown is never started.
        if (!scanner.resumeScanning(previewView.getSurfaceHolder())) {
            showToast(strings.getText("zenmeto_capture_camera_unexpected_fail"), true);
            finishWithResult(10013, null);
            return;
        }
        // Each resume restarts the countdown from the full step timeout.
        startTimer();
    }

    @Override
    public void onRequestCamera(int resultCode) {
        if (resultCode == RESULT_OK) {
            startScanner();
        } else {
            // A refused camera permission ends the step with 10020.
            Intent data = new Intent();
            finishWithResult(10020, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeScanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown stops while paused and starts afresh in resumeScanner.
        stopTimer();
        if (scanner != null) {
            scanner.pauseScanning();
        }
        // leaving the screen before the capture ends the step
        if (!processing && !finished && scanner != null && isFinishing()) {
            finishWithResult(10006, null);
        }
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        if (scanner != null) {
            scanner.endScanning();
        }
        super.onDestroy();
    }

    private void startTimer() {
        // Cancels any running timer first, so repeated resumes never leave two countdowns running.
        stopTimer();
        timer = new Timer();
        // CountdownTask gets the step timeout from EnvConfig and reports through onTick and
        // onExpired; it is run immediately and then every 1000 ms.
        countdownTask = new CountdownTask(EnvConfig.getInstance().getStepMaxTimeout(), this);
        timer.schedule(countdownTask, 0, 1000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onTick(final long seconds) {
        // Timer callbacks arrive on the Timer's own thread, so view updates are posted to the UI
        // thread, where the processing and finished flags are checked again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (processing || finished) {
                    return;
                }
                // Tick values up to 2 show the configuring message and values up to 7 show the
                // plain-surface hint. Only above 7 does uiMode choose the message and guide
                // colour; for example, a tick of 5 shows the plain-surface hint whatever uiMode
                // holds.
                if (seconds <= 2) {
                    guideText.setText(strings.getText("zenmeto_configuring_scanner"));
                } else if (seconds <= 7) {
                    guideText.setText(strings.getText("zenmeto_put_doc_plain_surface"));
                } else {
                    // Only the no-detection state shows the snackbar and turns the guide to the
                    // error colour, and hold-position turns it to the success colour. Every other
                    // state hides the snackbar and uses the normal colour.
                    switch (uiMode) {
                        case PassportActivity.SCAN_NO_DETECTION:
                            snackbar.setMessage(strings.getText("zenmeto_error_no_detect_anything"));
                            snackbar.show();
                            guideText.setText(strings.getText("zenmeto_put_doc_plain_surface"));
                            scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionError));
                            break;
                        case PassportActivity.HOLD_POSITION:
                            snackbar.hide();
                            guideText.setText(strings.getText(isFront() ? "zenmeto_hold_front_inside_guide" : "zenmeto_hold_back_inside_guide"));
                            scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionSuccess));
                            break;
                        case PassportActivity.SCAN_ALMOST_DETECTION:
                            snackbar.hide();
                            guideText.setText(strings.getText("zenmeto_scanning_is_near"));
                            scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionNormal));
                            break;
                        default:
                            snackbar.hide();
                            guideText.setText(strings.getText("zenmeto_put_doc_plain_surface"));
                            scanOverlay.setGuideColor(getResources().getColor(R.color.colorDetectionNormal));
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onExpired() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (processing || finished) {
                    return;
                }
                // The allowCameraButtonOnTimeout resource decides whether a timeout offers the
                // manual photo button or fails the step with 10005.
                if (getResources().getBoolean(R.bool.allowCameraButtonOnTimeout)) {
                    showManualCapture();
                } else {
                    finishWithResult(10005, null);
                }
            }
        });
    }

    /** The time ran out: the detector stops and the photo button takes over. */
    private void showManualCapture() {
        snackbar.hide();
        // Hides the guidance bar so the instructions and the photo bar take its place.
        infoBar.setVisibility(View.GONE);
        cameraInstructions.setVisibility(View.VISIBLE);
        cameraPhotoBar.setVisibility(View.VISIBLE);
    }

    void toggleFlash() {
        // The overlay's torch state changes only when setFlashOn returns true.
        if (scanner != null && scanner.setFlashOn(!scanner.isFlashOn())) {
            scanOverlay.setTorchOn(scanner.isFlashOn());
        }
    }

    void triggerAutoFocus() {
        if (scanner != null) {
            scanner.triggerAutoFocus(true);
        }
    }

    private void onCardCaptured(Bitmap card) {
        BAM.sendEvent(isFront() ? BamTypes.FIN_CAPTURA_ANVERSO : BamTypes.FIN_CAPTURA_REVERSO, null);
        // Scanning is paused before the image is stored or uploaded.
        scanner.pauseScanning();
        infoIcon.setBackgroundResource(R.drawable.green_circle);
        guideText.setText(strings.getText("zenmeto_perfect"));
        vibrate();
        resultIntent = new Intent();
        BitmapCropper.putBitmapExtra(resultIntent, card);
        // The image is uploaded only when this step talks to the backend and either no workflow is
        // set or the workflow sends after each step. Otherwise the result returns at once with the
        // image.
        if (interactWithSaas && (Session.get().getWorkflow() == null || Session.get().getWorkflow().sendAfterStep())) {
            upload(card);
        } else {
            finishWithResult(side, resultIntent);
        }
    }

    private void vibrate() {
        // Vibration failures are logged and ignored, so they cannot stop a capture from
        // completing.
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_PATTERN, -1);
            }
        } catch (RuntimeException e) {
            Logger.getInstance().warn(TAG, "vibrate: " + e);
        }
    }

    private void upload(Bitmap card) {
        BAM.sendEvent(BamTypes.INICIO_PROCESO_SUBIR_DOC, null);
        BAM.sendEvent(BamTypes.INICIO_SUBIR_DOCUMENTO, (isFront() ? BamDocumentType.ANVERSO : BamDocumentType.REVERSO).value());
        // The JPEG (quality 100) is stored in the session under the side being captured, and the
        // base64 text read back from the session is what gets uploaded.
        byte[] jpeg = Util.bitmapToJPEGByteArray(card, 100);
        String base64;
        if (isFront()) {
            Session.get().setScanFront(jpeg);
            base64 = Session.get().getScanFrontInBase64();
            // The base64 length becomes maxProgress and the bar's maximum, so upload progress is
            // counted in characters of that text.
            maxProgress = Session.get().getScanFrontLengthInBase64();
        } else {
            Session.get().setScanBack(jpeg);
            base64 = Session.get().getScanBackInBase64();
            maxProgress = Session.get().getScanBackLengthInBase64();
        }
        infoBar.setVisibility(View.GONE);
        cameraPhotoBar.setVisibility(View.GONE);
        percentBar.setVisibility(View.VISIBLE);
        percentProgress.setMax((int) maxProgress);
        SaasPresenter presenter = new SaasPresenter(this, this);
        // isUploadAndCheck selects the checking upload, whose refusals onUploadError maps to
        // 10012.
        if (Session.get().isUploadAndCheck()) {
            presenter.uploadAndCheckFile(evidenceType(), base64);
        } else {
            presenter.uploadFile(evidenceType(), base64);
        }
    }

    private void finishWithResult(int resultCode, Intent data) {
        // Only the first result counts: a late expiry, upload callback or pause after finishing
        // returns here.
        if (finished) {
            return;
        }
        finished = true;
        stopTimer();
        // Any code other than the side (500 or 600) is a failure. An error event is sent, and the
        // side and step number (2 front, 3 back) are added, with an Intent created when none was
        // passed.
        if (resultCode != side) {
            BAM.sendEvent(isFront() ? BamTypes.ERROR_PROCESO_ANVERSO : BamTypes.ERROR_PROCESO_REVERSO, String.valueOf(resultCode));
            if (data == null) {
                data = new Intent();
            }
            data.putExtra(EXTRA_SCAN_SIDE, side);
            data.putExtra("extra_step_code", isFront() ? 2 : 3);
        } else {
            BAM.sendEvent(isFront() ? BamTypes.FIN_PROCESO_ANVERSO : BamTypes.FIN_PROCESO_REVERSO, null);
        }
        BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA,
                (isFront() ? BAMScreens.CAPTURA_ANVERSO : BAMScreens.CAPTURA_REVERSO).value());
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Without allowCancellation the back button does nothing; otherwise the cancel dialog
        // decides.
        if (getResources().getBoolean(R.bool.allowCancellation)) {
            showCancelProcessDialog();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_camera_button) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_CAPTURAR_FOTO.value());
            scanner.capturePicture();
        } else if (id == R.id.iv_close_camera_instructions_view) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_CERRAR_INSTRUCCIONES_CAPTURA_MANUAL.value());
            cameraInstructions.setVisibility(View.GONE);
        } else if (id == R.id.icon_help_bar_container) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_ABRIR_AYUDA.value());
            findViewById(R.id.help_layout).setVisibility(View.VISIBLE);
            // Opening help pauses the countdown and closing it resumes it, so time spent reading
            // the tips does not count against the step.
            if (countdownTask != null) {
                countdownTask.pause();
            }
        } else if (id == R.id.close_help_region) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_CERRAR_AYUDA.value());
            findViewById(R.id.help_layout).setVisibility(View.GONE);
            if (countdownTask != null) {
                countdownTask.resume();
            }
        } else if (id == R.id.back_button) {
            onBackPressed();
        }
    }

    // ---- upload ----

    @Override
    public void resetProgress() {
        progress = 0;
        percentProgress.setProgress(0);
        percentText.setText("0%");
    }

    @Override
    public void updateProgress(int increment) {
        // Increments accumulate in progress, and the percent is progress over maxProgress, capped
        // at 100. For example, 750 of a 3000-character image shows 25%.
        progress += increment;
        percentProgress.setProgress((int) progress);
        percentText.setText(Math.min(100, (long) (progress / maxProgress * 100)) + "%");
    }

    @Override
    public void onUploadFinish() {
        BAM.sendEvent(BamTypes.FIN_SUBIR_DOCUMENTO, (isFront() ? BamDocumentType.ANVERSO : BamDocumentType.REVERSO).value());
        BAM.sendEvent(BamTypes.FIN_PROCESO_SUBIR_DOC, null);
        percentText.setText("");
        ((TextView) percentBar.findViewById(R.id.guide_text)).setText(strings.getText("zenmeto_perfect"));
        // The success message stays on screen for one second before the result is returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithResult(side, resultIntent);
            }
        }, 1000);
    }

    /** A document the backend refuses (-12 to -20 when checked) ends with 10012, other failures with 10009. */
    @Override
    public void onUploadError(int status, String error) {
        BAM.sendEvent(BamTypes.ERROR_PROCESO_SUBIR_DOC, error);
        // For example, status -15 with checking gives 10012, while -21, or any status without
        // checking, gives 10009.
        finishWithResult(Session.get().isUploadAndCheck() && status <= -12 && status >= -20 ? 10012 : 10009, null);
    }

    /**
     * This callback and the ones below are left empty: this screen only uploads a file, so it does
     * not use these view callbacks.
     */
    @Override
    public void setProgressMessage(String message) {
    }

    @Override
    public void onNewDeviceFinish() {
    }

    @Override
    public void onNewDeviceError(String error) {
    }

    @Override
    public void onNewTransactionOk() {
    }

    @Override
    public void onNewTransactionError(String error) {
    }

    @Override
    public void onResults(ResultsResponse response) {
    }

    @Override
    public void onResultsError(String type, int status) {
    }
}
