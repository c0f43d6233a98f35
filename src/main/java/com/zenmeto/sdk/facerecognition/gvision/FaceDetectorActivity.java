/*
 * Runs a face-capture screen. Once camera permission is held, it sets up the face detector on the
 * camera preview, starts a countdown ticking every second, and waits for onSuccessFaceDetection. A
 * detected frame is compressed to JPEG, decoded, rotated by -90 degrees and stored in a result
 * Intent; on the main thread the preview and detector then stop and the countdown pauses. Three
 * seconds after the success UI appears, the selfie is either uploaded through SaasPresenter, whose
 * callbacks drive the percent bar and close the screen, or the activity finishes with code 400 and
 * the image. The preview's captured flag decides whether pause, resume and countdown expiry end
 * the flow, restart it or are ignored, and finishWithResult stops the screen from finishing twice.
 */
package com.zenmeto.sdk.facerecognition.gvision;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenmeto.R;
import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.bam.BAM;
import com.zenmeto.sdk.bam.BAMScreens;
import com.zenmeto.sdk.bam.BamButton;
import com.zenmeto.sdk.bam.BamDocumentType;
import com.zenmeto.sdk.bam.BamTypes;
import com.zenmeto.sdk.cardio.HelpTipsAdapter;
import com.zenmeto.sdk.customviews.MaskCamera;
import com.zenmeto.sdk.customviews.ObButton;
import com.zenmeto.sdk.customviews.ObProgressPercent;
import com.zenmeto.sdk.customviews.ObSnackbar;
import com.zenmeto.sdk.facerecognition.gvision.camera.CameraSourcePreview;
import com.zenmeto.sdk.facerecognition.gvision.camera.GraphicOverlay;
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
import java.io.IOException;
import java.util.Timer;

/**
 * FaceDetector Class
 * <br>
 * Using Google vision API to detect Frontal Faces
 */
public final class FaceDetectorActivity extends BaseActivity implements
        View.OnClickListener, CountdownTask.CountdownListener, FaceDetectEvent, SaasMVP.View {

    private static final String TAG = "FaceDetectorActivity";

    /**
     * Main-looper handler that onPause uses to post the preview stop and release, so they run
     * after onPause returns.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by the first finishWithResult call, so later calls return without sending events or
     * setting a second result.
     */
    private boolean finished = false;
    /**
     * True while a camera permission request is outstanding, so a pause during the request does
     * not end the flow; onRequestCamera clears it.
     */
    private boolean requestingCamera = false;
    private ObStrings strings;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    private MaskCamera maskCamera;
    private RelativeLayout bottomInfoBar, percentBar;
    private FrameLayout helpLayout, helpBarContainer;
    private TextView percentText, percentGuideText, guideText;
    private ImageView percentIcon, iconInfo, backButton;
    private ProgressBar progressInfo;
    private ObProgressPercent progressPercentBar;
    private Timer timer;
    private CountdownTask countdownTask;
    /**
     * onTick skips the step-1 UI refresh only when this equals 1.
     */
    private int currentStep = -1;
    private int greenColor;
    /**
     * Running sum of upload progress values; updateProgress divides it by totalLength, and both
     * are reset in uploadSelfie before the upload starts.
     */
    private double progressValue = 0;
    private double totalLength;

    /**
     * Defaults to false when the extra is absent; CountdownResultTask reads it to choose between
     * uploading the selfie and finishing with the image.
     */
    boolean interactWithSaas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facial_scan);

        BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA, BAMScreens.CAPTURA_FACIAL.value());
        BAM.sendEvent(BamTypes.INICIO_PROCESO_FACIAL, null);

        interactWithSaas = getIntent().getBooleanExtra("interactWithSaas", false);

        String photoPath = getCacheDir() + "/selfie.jpg";
        strings = new ObStrings(this);

        // strings must exist before initViews, which reads every label from it.
        initViews();
    }

    /**
     * Sets up the detector and creates the camera source when the camera permission is granted,
     * otherwise requests the permission
     */
    private void startCameraSource() {
        if (super.hasCameraPermission()) {
            // The camera source is created only when detector setup returns true; the callers go
            // on to startFaceCapture either way.
            boolean detectorOk = cameraPreview.setupDetector(graphicOverlay, this);
            if (detectorOk) {
                cameraPreview.createCameraSource();
            }

        } else {
            requestingCamera = true;
            super.requestCamera();
        }
    }

    /**
     * Starts the camera and the countdown when permission is held; otherwise it flags the request,
     * and onRequestCamera later runs the same two steps.
     */
    private void ensureCameraStarted() {
        if (super.hasCameraPermission()) {

            startCameraSource();
            startFaceCapture();

        } else {
            requestingCamera = true;
            super.requestCamera();
        }
    }

    private void startCameraFlow() {
        ensureCameraStarted();
    }

    /**
     * True only after a face has been captured (the preview's captured flag, set in
     * onSuccessFaceDetection), and false while cameraPreview is null; it shares the activity lock
     * with onSuccessFaceDetection.
     */
    private synchronized boolean isPreviewRunning() {
        return cameraPreview != null && cameraPreview.isCaptured();
    }

    private void initViews() {

        View barBackground = findViewById(R.id.icon_info_bar_container);
        super.showView(barBackground);

        View helpBackground = findViewById(R.id.icon_help_bar_container);
        super.showView(helpBackground);

        greenColor = getResources().getColor(R.color.green_success);
        ImageView iconInfoBar = findViewById(R.id.icon_info_bar);
        iconInfoBar.setImageResource(R.drawable.ic_user);

        TextView barTitle = findViewById(R.id.bar_title);
        barTitle.setText(strings.getText("zenmeto_bartitle_facecapture"));

        cameraPreview = findViewById(R.id.video_preview);
        graphicOverlay = findViewById(R.id.face_overlay);
        bottomInfoBar = findViewById(R.id.bottom_info_bar);
        guideText = findViewById(R.id.guide_text);
        progressInfo = findViewById(R.id.progresss_info);
        iconInfo = findViewById(R.id.icon_info);
        percentBar = findViewById(R.id.bottom_percent_bar);
        // The percent bar stays hidden until uploadSelfie slides it in.
        percentBar.setVisibility(View.GONE);
        // Searching inside percentBar finds its own guide_text and icon_info, not the bottom bar's
        // views with the same ids.
        percentGuideText = percentBar.findViewById(R.id.guide_text);
        percentGuideText.setText(strings.getText("zenmeto_sending_files"));
        percentIcon = percentBar.findViewById(R.id.icon_info);
        progressPercentBar = percentBar.findViewById(R.id.progresss_percent_bar);
        percentText = percentBar.findViewById(R.id.percent);
        percentText.setText("0%");

        helpBarContainer = findViewById(R.id.icon_help_bar_container);

        maskCamera = findViewById(R.id.maskCamera);
        helpLayout = findViewById(R.id.help_layout);

        RecyclerView helpTipsList = findViewById(R.id.help_tips);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        helpTipsList.setLayoutManager(layoutManager);

        HelpTipsAdapter adapter = new HelpTipsAdapter(this, 1);
        helpTipsList.setAdapter(adapter);

        backButton = findViewById(R.id.back_button);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);

        // With cancellation disabled, the back button is hidden but keeps its space, and
        // onBackPressed finishes directly with 10002.
        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            backButton.setVisibility(View.INVISIBLE);
        }

        // Clicks on the help bar and on the close button are handled by onClick.
        helpBarContainer.setOnClickListener(this);
        final TextView helpTitle = findViewById(R.id.tv_title_help);
        helpTitle.setText(strings.getText("zenmeto_help_title"));

        final ObButton closeRegionButton = findViewById(R.id.close_help_region);
        closeRegionButton.setText(strings.getText("zenmeto_close"));
        closeRegionButton.setOnClickListener(this);
    }

    /**
     * Starts the Face Capture flow
     * Checks GoogleApiAvailability, on fail shows the error dialog and continues execution
     * Starts the countdown
     */
    private void startFaceCapture() {

        BAM.sendEvent(BamTypes.INICIO_CAPTURA_FACIAL, null);

        // Unavailable Google Play services only show an error dialog,
        // the capture continues anyway
        int code = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getApplicationContext());

        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code,
                    9001).show();
        }

        // If setting the overlay or starting the countdown fails, the preview is stopped and
        // released, and the flow ends with 10003.
        try {
            cameraPreview.setOverlay(graphicOverlay);
            startCountdown();
        } catch (IOException e) {
            cameraPreview.stop();
            cameraPreview.release();
            finishWithResult(10003, null);
        }

    }

    /**
     * Initializes the countdown
     * Initializes the timer and countdowntask
     * Starts the count
     */
    private void startCountdown() {
        // Cancelling the previous timer keeps two countdowns from running at once, because this is
        // reached again on every resume before a capture.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        countdownTask = new CountdownTask(Session.get().getVideoTimeoutDuration(), this);
        // Runs with no delay and a 1000 ms period; the task reports back through this activity's
        // onTick and onExpired.
        timer.schedule(countdownTask, 0, 1000);
    }

    @Override
    public void onBackPressed() {

        // With cancellation allowed, the user confirms in a dialog. Otherwise the screen finishes
        // at once with 10002, without the end events that finishWithResult sends and without
        // setting the finished flag.
        if (getResources().getBoolean(R.bool.allowCancellation)) {
            showCancelProcessDialog();
        } else {
            Logger.getInstance().debug(TAG, "onBackPressed()");
            setResult(10002, null);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id: back, toggling the help panel, or closing it.
        int i = view.getId();
        if (i == R.id.back_button) {
            onBackPressed();
        } else if (i == R.id.icon_help_bar_container) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_ABRIR_AYUDA.value());

            // change button state
            helpBarContainer.setEnabled(false);

            // If help is open, the camera views are restored, the panel slides up and the
            // countdown resumes. If help is closed, the panel slides down from above and the
            // countdown pauses, so time spent reading help does not count.
            if (helpLayout.getVisibility() == View.VISIBLE) {

                showView(cameraPreview);
                showView(bottomInfoBar);
                hideViewAnimatedUp(helpLayout, new AnimationEndCallback() {
                    @Override
                    public void onComplete() {

                        // Re-enabling waits 300 ms after the animation, so an immediate second tap
                        // cannot start another toggle.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                helpBarContainer.setEnabled(true);
                            }
                        }, 300);

                        if (countdownTask != null) {
                            countdownTask.resume();
                        }

                    }
                });

            } else {

                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                helpLayout.setVisibility(View.VISIBLE);

                // Starting one full screen height above its place (for example -1920 px on a
                // display 1920 px tall) lets showViewAnimatedDown slide the panel into view.
                float beginAnimation = -outMetrics.heightPixels;
                helpLayout.setTranslationY(beginAnimation);

                if (countdownTask != null) {
                    countdownTask.pause();
                }

                showViewAnimatedDown(helpLayout, new AnimationEndCallback() {
                    @Override
                    public void onComplete() {
                        helpBarContainer.setEnabled(true);
                    }
                });
            }
        } else if (i == R.id.close_help_region) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_CERRAR_AYUDA.value());
            // change button state
            helpBarContainer.setEnabled(false);

            // Same restore, slide-up and resume steps as closing help from the help bar.
            showView(cameraPreview);
            showView(bottomInfoBar);
            hideViewAnimatedUp(helpLayout, new AnimationEndCallback() {
                @Override
                public void onComplete() {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            helpBarContainer.setEnabled(true);
                        }
                    }, 300);

                    if (countdownTask != null) {
                        countdownTask.resume();
                    }
                }
            });

        }
    }

    /**
     * Stops the timer and releases the camera
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
        }

        cameraPreview.stop();
        cameraPreview.release();
    }

    @Override
    public void onExpired() {
        // When the countdown runs out before a face was captured, the flow ends with 10003; after
        // a capture, expiry is ignored.
        if (!isPreviewRunning()) {
            finishWithResult(10003, null);
        }
    }

    /**
     * Stops the timer and releases the camera
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (timer != null) {
            timer.cancel();
        }

        // Stop and release are posted to the main looper rather than run inline, so they run after
        // onPause returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraPreview.stop();
                cameraPreview.release();
            }
        });

        // Leaving the screen before a capture ends the flow with 10002. After a capture, or while
        // the camera permission is being requested, a pause does not finish.
        if (!isPreviewRunning() && !requestingCamera) {
            finishWithResult(10002, null);
        }
    }

    @Override
    public void onRequestCamera(int status) {
        // RESULT_OK is the granted case. Any other value finishes with 10020 and
        // extra_step_code 1.
        requestingCamera = false;
        if (status == RESULT_OK) {

            // permission granted
            startCameraSource();
            startFaceCapture();

        } else {
            // permission rejected
            Intent i = new Intent();
            i.putExtra("extra_step_code", 1);
            finishWithResult(10020, i);
        }

    }

    /**
     * Resets the guide and starts the camera
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume before a capture: the step-1 guide is restored, then the camera
        // and countdown restart.
        if (isPreviewRunning()) {
            return;
        }
        guideText.setText(strings.getText("zenmeto_facial_scan_instructions"));
        super.showView(progressInfo);
        iconInfo.setImageResource(R.drawable.ic_camera);
        iconInfo.setBackgroundResource(R.drawable.white_circle);
        maskCamera.setColorStoke(R.attr.colorMask, true);
        startCameraFlow();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only the timer is cancelled here; the camera stop and release were posted in onPause.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public synchronized void onSuccessFaceDetection(YuvImage yuvimage) {

        BAM.sendEvent(BamTypes.FIN_CAPTURA_FACIAL, null);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The full frame is compressed at quality 100 and decoded back into a Bitmap so it can be
        // rotated; this part runs on the calling thread, and view changes are posted to the main
        // looper.
        yuvimage.compressToJpeg(new Rect(0, 0, yuvimage.getWidth(), yuvimage.getHeight()),
                100, outputStream);
        byte[] bytes = outputStream.toByteArray();

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        float rotateDegrees = -90;
        final Bitmap result = Util.rotateBitmap(bitmap, rotateDegrees);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraPreview != null) {
                    // Marking the preview as captured makes isPreviewRunning true, so onPause,
                    // onResume and onExpired no longer end or restart the flow; the countdown is
                    // paused, not cancelled.
                    cameraPreview.setCaptured(true);
                    cameraPreview.stop();
                    cameraPreview.stopDetector();
                }

                if (countdownTask != null) {
                    countdownTask.pause();
                }

                sendResult(result);
            }
        });

    }

    @Override
    public void onTick(long seconds) {

        // Ticks only refresh the guide UI; the end of the countdown is handled in onExpired.
        if (currentStep == 1) {
            return;
        }

        updateUiForStep(1);
    }

    @Override
    public void onUploadError(int errorCode, String message) {
        // Every upload failure ends the flow with 10010 through finishWithResult, whatever its
        // code.
        BAM.sendEvent(BamTypes.ERROR_PROCESO_SUBIR_DOC, message);
        Logger.getInstance().error(TAG, message);
        finishWithResult(10010, null);
    }

    @Override
    public void onUploadFinish() {
        BAM.sendEvent(BamTypes.FIN_SUBIR_DOCUMENTO, BamDocumentType.SELFIE.value());
        BAM.sendEvent(BamTypes.FIN_PROCESO_SUBIR_DOC, null);
        BAM.sendEvent(BamTypes.FIN_PROCESO_FACIAL, null);

        BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, BAMScreens.CAPTURA_FACIAL.value());

        // Turns the percent bar into a check-mark success state, then finishes one second later
        // with plain finish(), so the caller receives the 400 result that SendHdResultRunnable set
        // earlier.
        super.hideView(progressPercentBar);
        super.hideView(percentText);
        percentText.setText("");

        percentIcon.setBackgroundResource(R.drawable.green_circle);
        percentIcon.setImageResource(R.drawable.check);
        percentGuideText.setText(strings.getText("zenmeto_perfect"));

        new Handler().postDelayed(new Runnable() {
            public void run() {
                FaceDetectorActivity.this.finish();
            }
        }, 1000);

    }

    @Override
    public void onNewDeviceError(String message) {

    }

    @Override
    public void onNewDeviceFinish() {

    }

    @Override
    public void onNewTransactionError(String message) {

    }

    @Override
    public void onNewTransactionOk() {

    }

    @Override
    public void onResults(ResultsResponse response) {

    }

    @Override
    public void onResultsError(String message, int code) {

    }

    @Override
    public void setProgressMessage(String message) {

    }

    @Override
    public void resetProgress() {
        progressValue = 0;
        progressPercentBar.setProgress(0);
        percentText.setText("0%");
    }

    @Override
    public void updateProgress(int value) {

        // Values add up. For example, with totalLength 2000 and calls of 500 and then 700,
        // progressValue becomes 1200 and the text reads 60%. The percent is capped at 100 and
        // truncated, not rounded.
        progressValue = (progressValue + value);
        progressPercentBar.setProgress((int) progressValue);
        double progress = ((progressValue / totalLength) * 100);
        progress = progress > 100 ? 100 : progress;
        String percent = String.valueOf((long) progress) + "%";
        percentText.setText(percent);
    }

    private void sendResult(Bitmap bitmap) {
        Intent i = new Intent();
        // The bitmap is stored under the image_hd key; SendHdResultRunnable reads it back with the
        // same key.
        Util.writeHDImage(i, bitmap, "image_hd");

        runOnUiThread(new CountdownResultTask(this, i));
    }

    @Override
    public void onDectectMultiFaces() {
        // The snackbar is shown through runOnUiThread, so the detector callback can arrive on any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObSnackbar snackbar = findViewById(R.id.ob_snackbar);
                snackbar.setMessage(strings.getText("zenmeto_detect_multi_faces"));
                snackbar.setTimeShow();
                snackbar.enableAutoHide();
                snackbar.show();
            }
        });
    }

    /**
     * Step 1 shows the scanning guide with the default mask colour and the spinner; step 2 shows
     * the success state with a green mask and a check icon. Other ids change nothing.
     */
    private void updateUiForStep(int id) {

        switch (id) {

            case 1:
                guideText.setText(strings.getText("zenmeto_facial_scan_instructions"));
                maskCamera.setColorStoke(R.attr.colorMask, true);
                maskCamera.setScanDni(false);
                iconInfo.setBackgroundResource(R.drawable.white_circle);
                iconInfo.setImageResource(R.drawable.ic_user);
                super.showView(progressInfo);
                break;

            case 2:
                super.hideView(progressInfo);
                guideText.setText(strings.getText("zenmeto_perfect"));

                maskCamera.setColorStoke(greenColor, false);
                maskCamera.setScanDni(false);
                iconInfo.setBackgroundResource(R.drawable.green_circle);
                iconInfo.setImageResource(R.drawable.check);

                break;
        }

    }

    final void finishWithResult(int code, Intent intent) {
        // Finishes at most once: every later call returns here.
        if (finished) {
            return;
        }

        finished = true;
        // End events are sent only when intent is null, for example with 10002, 10003 and 10010;
        // calls that pass an intent (400 with the image, 10020 with extra_step_code) skip them.
        if (intent == null) {
            BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, BAMScreens.CAPTURA_FACIAL.value());
            BAM.sendEvent(BamTypes.FIN_PROCESO_FACIAL, null);
        }

        setResult(code, intent);
        finish();
    }

    private void uploadSelfie(Bitmap selfieBitmap) {

        BAM.sendEvent(BamTypes.INICIO_PROCESO_SUBIR_DOC, null);
        BAM.sendEvent(BamTypes.INICIO_SUBIR_DOCUMENTO, BamDocumentType.SELFIE.value());
        // A null bitmap ends the flow with 10003, after the upload start events have already been
        // sent.
        if (selfieBitmap == null) {
            finishWithResult(10003, null);

        } else {

            hideView(bottomInfoBar);

            percentBar.setVisibility(View.VISIBLE);
            // The bar starts 180 dp below its place, so showViewAnimatedBottomUp can slide it up.
            percentBar.setTranslationY(Util.convertDpToPixel(180, this));
            showViewAnimatedBottomUp(percentBar);

            byte[] selfieBytes = Util.bitmapToJPEGByteArray(selfieBitmap, 100);
            // The JPEG bytes are kept in the Session, which then provides the Base64 string to
            // send and its length as the progress total.
            Session.get().setFacialScanResult(selfieBytes);
            String selfieBase64 = Session.get().getFacialScanResultInBase64();

            progressValue = 0;
            totalLength = Session.get().getFacialScanResultLengthInBase64();

            // The bar's max is the Base64 length, so the values passed to updateProgress are
            // measured against the same total.
            progressPercentBar.setMax((int) totalLength);
            progressPercentBar.setProgress((int) progressValue);

            // The presenter gets this activity as its view and reports upload progress and outcome
            // through the SaasMVP.View callbacks.
            SaasPresenter presenter = new SaasPresenter(this, this);
            presenter.uploadFile("img_selfie", selfieBase64);

        }
    }

    /**
     * Static runnable holding the activity and the result Intent. It shows the success state, then
     * after 3 seconds either uploads the selfie or finishes.
     */
    private static class CountdownResultTask implements Runnable {

        final Intent intent;
        final FaceDetectorActivity activity;

        CountdownResultTask(FaceDetectorActivity activity, Intent i) {
            this.activity = activity;
            this.intent = i;
        }

        @Override
        public void run() {

            activity.hideProgress();
            activity.updateUiForStep(2);

            // The selfie is uploaded when the launch asked for it and there is either no workflow
            // or the workflow says to send after this step; otherwise the screen finishes with 400
            // and the image.
            if (activity.interactWithSaas && (Session.get().getWorkflow() == null || Session.get().getWorkflow().sendAfterStep())) {
                new Handler().postDelayed(new SendHdResultRunnable(this), 3000);
            } else {
                new Handler().postDelayed(new FinishResultRunnable(this), 3000);
            }

        }
    }

    private static class SendHdResultRunnable implements Runnable {

        final CountdownResultTask resultTask;

        SendHdResultRunnable(CountdownResultTask resultTask) {
            this.resultTask = resultTask;
        }

        @Override
        public void run() {

            // Sets 400 with the image as the pending result before the upload, so the plain
            // finish() in onUploadFinish returns it; a failed upload replaces it with 10010.
            resultTask.activity.setResult(400, resultTask.intent);
            resultTask.activity.uploadSelfie(Util.getHDImage(resultTask.intent, "image_hd"));

        }
    }

    private static class FinishResultRunnable implements Runnable {

        final CountdownResultTask resultTask;

        FinishResultRunnable(CountdownResultTask resultTask) {
            this.resultTask = resultTask;
        }

        @Override
        public void run() {
            // Ends the screen with 400 and the image Intent; finishWithResult ignores this if the
            // flow has already ended with another code.
            resultTask.activity.finishWithResult(400,
                    resultTask.intent);
        }
    }


}
