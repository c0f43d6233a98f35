/*
 * Runs the identification workflow from its start screen. onCreate first makes sure the device is
 * registered, using the stored auth token or a new-device call through SaasPresenter. From then on
 * the start button steps through the workflow held in Session. Capture callbacks (front, back,
 * passport, facial scan) store their bytes in Session, reset retryCount and call advanceStep. That
 * moves the Session step forward and runs executeCurrent. Error callbacks instead increase
 * retryCount and pick a specific or a final error code against MAX_RETRIES. retryCount is shared
 * by device registration and every capture step, and each success resets it to zero.
 */
package com.zenmeto.sdk.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeto.R;
import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.bam.BAM;
import com.zenmeto.sdk.bam.BAMScreens;
import com.zenmeto.sdk.bam.BamButton;
import com.zenmeto.sdk.bam.BamTypes;
import com.zenmeto.sdk.cardio.Step;
import com.zenmeto.sdk.cardio.StepsAdapter;
import com.zenmeto.sdk.customviews.ObButton;
import com.zenmeto.sdk.customviews.ObSnackbar;
import com.zenmeto.sdk.exceptions.ObEventsListenerNotInstancedException;
import com.zenmeto.sdk.exceptions.StepNotHandledException;
import com.zenmeto.sdk.exceptions.StepOutOfBoundsInWorkFlow;
import com.zenmeto.sdk.exceptions.StepsNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotStartedException;
import com.zenmeto.sdk.logger.LogSender;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.ResultsResponse;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.mvp.SaasMVP;
import com.zenmeto.sdk.mvp.SaasPresenter;
import com.zenmeto.sdk.utils.EnvConfig;
import com.zenmeto.sdk.utils.ObStrings;
import com.zenmeto.sdk.utils.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends BaseActivity
        implements View.OnClickListener, SaasMVP.View, ActivityPresenter {

    private static final String TAG = StartActivity.class.getSimpleName();

    /**
     * Read once when the class loads, so a later EnvConfig change does not affect instances
     * created afterwards.
     */
    private static final int MAX_RETRIES = EnvConfig.getInstance().getStepMaxRetries();

    private ViewGroup mainContainer;
    private View toolbar;
    private View secToolbar;
    private TextView barTitle;
    private View helpIconContainer;
    private View infoIconContainer;
    private ObSnackbar obSnackbar;

    /**
     * Counts consecutive failures of the current operation; onFacialScan, onScanFront, onScanBack,
     * onScanPassport and onNewDeviceFinish reset it, and error callbacks increment it.
     */
    private int retryCount = 0;
    /**
     * Gates the start button: false means a click retries device registration instead of advancing
     * the workflow.
     */
    private boolean isDeviceReady = false;

    private ObButton openCameraButton;
    private ImageView backButton;
    private ProgressDialog progressDialog2;

    private ObStrings strings;
    private String privacyUrl = "";

    /**
     * Set the first time a step with code 5 runs and never reset in this class; onFacialScan
     * measures the upload delay from it.
     */
    private long startTime = -1;

    private void showMessage(String message, int iconId) {
        obSnackbar.setMessage(message);
        obSnackbar.setIcon(iconId);
        obSnackbar.enableAutoHide();
        obSnackbar.show();
    }

    /**
     * Requires Session's SAAS identification to be present, because the user id is attached to
     * every log sent.
     */
    private void registerLogger() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");

        Map<String, String> extras = new HashMap<String, String>();
        extras.put("uid", Session.get().getSaasIdentification().getUserId());

        Logger.getInstance().setLogSender(
                new LogSender(
                        getApplicationContext(),
                        headers,
                        EnvConfig.getInstance().getLogUri(),
                        extras,
                        EnvConfig.getInstance().isLogEnable(),
                        EnvConfig.getInstance().isLogsShow(),
                        EnvConfig.getInstance().getTypesToSend()
                )
        );
    }

    /**
     * The dialog is not cancelable, so the user is blocked until onNewDeviceFinish or
     * onNewDeviceError cancels it.
     */
    private void registerNewDevice() {
        progressDialog2 = new ProgressDialog(this, R.style.AppTheme_Onboarding_AlertDialog);
        progressDialog2.setMessage(strings.getText("zenmeto_init_new_device"));
        progressDialog2.setCancelable(false);
        progressDialog2.show();
        new SaasPresenter(this, getBaseContext())
                .newDevice(Session.get().getSaasIdentification().getTokenDob(),
                        Session.get().getSaasIdentification().getUserId());
    }

    private void setupTexts() {
        ((TextView) findViewById(R.id.tv_title_step)).setText(strings.getText("zenmeto_identification_start_instructions"));
        ((TextView) findViewById(R.id.tv_description_step)).setText(strings.getText("zenmeto_onboarding_intro"));
        ((ObButton) findViewById(R.id.bt_open_camera)).setText(strings.getText("zenmeto_start"));
    }

    private void initViews() {
        // Stores this activity in the inherited startActivityPresenter field before the views are
        // looked up.
        startActivityPresenter = this;
        mainContainer = findViewById(R.id.main_container);
        toolbar = findViewById(R.id.toolbar);
        secToolbar = findViewById(R.id.sec_toolbar);
        barTitle = findViewById(R.id.bar_title);
        helpIconContainer = findViewById(R.id.icon_help_bar_container);
        infoIconContainer = findViewById(R.id.icon_info_bar_container);
        ImageView iconInfoBar = findViewById(R.id.icon_info_bar);

        hideSecToolbar();
        hideInfoIconContainer();
        hideHelpIconContainer();

        privacyUrl = Util.getStringAttribute(this, R.attr.privacyUrl);

        final RecyclerView stepsGuide = findViewById(R.id.steps_guide);
        // The steps list exists only in some layouts, so it is filled from the workflow's start-up
        // steps only when the view is found.
        if (stepsGuide != null) {
            List<Step> steps = Session.get().getWorkflow().getStepsOnStartUp(this);
            StepsAdapter stepsAdapter = new StepsAdapter(steps);
            stepsGuide.setLayoutManager(new LinearLayoutManager(this));
            stepsGuide.setAdapter(stepsAdapter);
        }

        openCameraButton = findViewById(R.id.bt_open_camera);
        openCameraButton.setOnClickListener(this);

        obSnackbar =  findViewById(R.id.ob_snackbar);

        backButton = findViewById(R.id.back_button);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);
        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            backButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void hideMainContainer() {
        if (mainContainer != null) {
            mainContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideHelpIconContainer() {
        if (helpIconContainer != null) {
            helpIconContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the Session's current step against this activity. After that, if the step's code is 5,
     * it reports an attempt number of retryCount + 1 (first try is 1) and starts the timer only
     * once. It closes this screen when the workflow is on its last step. Workflow exceptions show
     * the workflow error; a missing events listener is only logged. That exception leaves the
     * timer unset and skips the last-step check.
     */
    @Override
    public void executeCurrent() {
        try {
            Session.get().getCurrentStepInWorkflow().execute(this);

            if (Session.get().getCurrentStepInWorkflow().getCode()==5) {
                Session.get().getObEventsListener().onVideoStart();
                Session.get().getObEventsListener().onVideoSelfieStart(retryCount + 1);
                if (startTime < 0) {
                    startTime = System.currentTimeMillis();
                }
            }
            if (Session.get().getWorkflow()!=null && Session.get().getWorkflow().isCurrentLastStep()) {
                finish();
            }
        } catch (StepNotHandledException exception) {
            Logger.getInstance().error(TAG, exception.toString());
            showWorkflowError();
        } catch (StepOutOfBoundsInWorkFlow stepOutOfBoundsInWorkFlow) {
            Logger.getInstance().error(TAG, stepOutOfBoundsInWorkFlow.toString());
            showWorkflowError();
        } catch (WorkFlowNotStartedException e) {
            Logger.getInstance().error(TAG, e.toString());
            showWorkflowError();
        } catch (StepsNotFoundException e) {
            Logger.getInstance().error(TAG, e.toString());
            showWorkflowError();
        } catch (WorkFlowNotFoundException e) {
            Logger.getInstance().error(TAG, e.toString());
            showWorkflowError();
        } catch (ObEventsListenerNotInstancedException e) {
            Logger.getInstance().error(TAG, e.toString());
        }
    }

    @Override
    public void hideInfoIconContainer() {
        if (infoIconContainer != null) {
            infoIconContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters: the Session position must move forward before executeCurrent reads the
     * current step.
     */
    public void advanceStep() {
        try {

            Session.get().stepForwardInWorkFlow();

            executeCurrent();
        } catch (StepOutOfBoundsInWorkFlow stepOutOfBoundsInWorkFlow) {
            Logger.getInstance().error(TAG, stepOutOfBoundsInWorkFlow.toString());
            showWorkflowError();
        } catch (StepsNotFoundException e) {
            Logger.getInstance().error(TAG, e.toString());
            showWorkflowError();
        } catch (WorkFlowNotFoundException e) {
            Logger.getInstance().error(TAG, e.toString());
            showWorkflowError();
        }
    }

    public void showWorkflowError() {
        showError(10015);
    }

    public void showNewDeviceError() {
        showError(10016);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        if (getResources().getBoolean(R.bool.allowCancellation)) {
            showCancelProcessDialog();
        }
        Logger.getInstance().debug(TAG,"onBackPressed()");
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();

        if (viewId == R.id.bt_open_camera) {

            // Sends the button-press and end-of-instructions BAM events before advancing, so
            // analytics record them even if the step fails.
            if (isDeviceReady) {
                BAM.sendEvent(BamTypes.BOTON_PULSADO,BamButton.BOTON_INICIAR_PROCESO.value());
                BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA,BAMScreens.INSTRUCCIONES_INICIALES.value());
                advanceStep();
            } else {
                BAM.sendEvent(BamTypes.BOTON_PULSADO,BamButton.BOTON_REINTENTAR_NEW_DEVICE.value());
                registerNewDevice();
            }
        } else if (viewId == R.id.back_button) {
            onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        strings = new ObStrings(this);
        setupTexts();
        initViews();
        retryCount = 0;
        BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA, BAMScreens.INSTRUCCIONES_INICIALES.value());
        registerLogger();
        // A non-empty auth token means the device was registered earlier; otherwise registration
        // starts at once and the start button stays gated.
        if (Session.get().getSaasIdentification().getTokenAuth() != null &&
                !Session.get().getSaasIdentification().getTokenAuth().equals("")) {
            isDeviceReady = true;
        }else{
            registerNewDevice();
        }

    }

    @Override
    public void onFacialScan(byte[] faceResult) {
        super.onFacialScan(faceResult);

        try {
            Session.get().getObEventsListener().onVideoSelfieUploaded(retryCount + 1);
        } catch (ObEventsListenerNotInstancedException e) {
            Logger.getInstance().error(TAG, e.toString());
        }
        // Send the time delta to the app if the call has been successful, with or without retries.
        int delta = (int) ((System.currentTimeMillis() - startTime)/1000.0);
        // retryCount still holds this facial attempt's failures here, so it picks the no-retries
        // or some-retries callback before it is reset below.
        if (retryCount == 0) {
            try {
                Session.get().getObEventsListener().onVideoSelfieUploadedNoRetries(delta);
            } catch (ObEventsListenerNotInstancedException e) {
                Logger.getInstance().error(TAG, e.toString());
            }
        }
        else {
            try {
                Session.get().getObEventsListener().onVideoSelfieUploadedSomeRetries(delta);
            } catch (ObEventsListenerNotInstancedException e) {
                Logger.getInstance().error(TAG, e.toString());
            }
        }
        Session.get().setFacialScanResult(faceResult);
        retryCount=0;
        advanceStep();

    }

    @Override
    public void onFacialScanError(int errorCode) {
        retryCount++;
        BAM.sendEvent(BamTypes.ERROR_PROCESO_FACIAL,super.getDescriptionErrorByCode(errorCode));

        // Video timeout
        if (errorCode==10003){
            try {
                Session.get().getObEventsListener().onVideoTimeoutError();
            } catch (ObEventsListenerNotInstancedException e) {
                Logger.getInstance().error(TAG, e.toString());
            }
        }


        // With MAX_RETRIES of 3, failures 1 to 3 show the specific errorCode and the fourth and
        // later show the final code 10014.
        if (retryCount <= MAX_RETRIES) {
            showError(errorCode);
        } else {
            showError(10014);
        }

    }

    @Override
    public void onNewDeviceError(final String error) {
        retryCount++;
        // Assumes registerNewDevice created the dialog before this callback arrives.
        progressDialog2.cancel();
        // Below the limit the user gets the message and a retry label; the start button still
        // calls registerNewDevice because isDeviceReady stays false.
        if (retryCount <= MAX_RETRIES) {
            showMessage(error, R.drawable.ic_warning_white);
            openCameraButton.setText(strings.getText("zenmeto_retry"));
        } else {
            obSnackbar.hide();
            showNewDeviceError();
        }
    }

    @Override
    public void onNewDeviceFinish() {
        retryCount=0;
        isDeviceReady = true;
        openCameraButton.setText(strings.getText("zenmeto_start"));
        obSnackbar.hide();
        progressDialog2.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so the Session always points at the live instance of this
        // screen.
        Session.get().setStartActivityContext(this);
    }

    @Override
    public void onScanBack(byte[] scanBack) {
        super.onScanBack(scanBack);

        Session.get().setScanBack(scanBack);
        retryCount=0;
        advanceStep();
    }

    @Override
    public void onScanDocError(int errorCode, int reference) {

        // reference tells which capture failed; it only selects the BAM event type, while the
        // retry limit logic is shared with the facial path.
        retryCount++;

        // 800: passport, 500: document front, otherwise document back
        if(reference==800){
            BAM.sendEvent(BamTypes.ERROR_PROCESO_PASAPORTE,getDescriptionErrorByCode(errorCode));
        }else{
            BAM.sendEvent(reference==500 ?
                            BamTypes.ERROR_PROCESO_ANVERSO : BamTypes.ERROR_PROCESO_REVERSO ,
                    getDescriptionErrorByCode(errorCode));
        }

        if (retryCount <= MAX_RETRIES) {
            showError(errorCode);
        } else {
            showError(10013);
        }
    }

    @Override
    public void onScanFront(byte[] scanFront) {
        super.onScanFront(scanFront);

        Session.get().setScanFront(scanFront);
        retryCount=0;
        advanceStep();
    }

    @Override
    public void onScanPassport(byte[] scanPassport) {
        super.onScanPassport(scanPassport);

        Session.get().setPassport(scanPassport);
        retryCount = 0;
        advanceStep();
    }

    /**
     * Re-runs the current step without moving forward. The step-5 report uses retryCount + 1 as
     * the attempt number. Any exception there, including a missing listener, is logged so the
     * retry still happens.
     */
    @Override
    public void retryStep() {

        try {
            if (Session.get().getCurrentStepInWorkflow().getCode()==5) {
                Session.get().getObEventsListener().onVideoError(retryCount + 1);
            }
        }
        catch (Exception e) {
            Logger.getInstance().error(TAG, e.getMessage());
        }

        executeCurrent();

    }

    @Override
    public void startActivity(Intent intent) {
        // The privacy scheme is swapped for the configured privacyUrl and the intent re-enters
        // this method, where the new data's scheme decides whether super.startActivity is reached.
        if (intent != null && intent.getScheme() != null && intent.getScheme().equals("privacy")) {
            // Redirect the privacy scheme to the configured privacy URL
            intent.setData(Uri.parse(privacyUrl));
            startActivity(intent);
        }
        else {
            super.startActivity(intent);
        }
    }

    @Override
    public void setBarTitle(String title) {
        if (barTitle != null) {
            barTitle.setText(title);
        }
    }

    @Override
    public void hideSecToolbar() {
        if (secToolbar != null) {
            secToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * The progress, upload, results and transaction callbacks from here to the end have empty
     * bodies, so those events do not change this screen.
     */
    @Override
    public void resetProgress() {

    }

    @Override
    public void setProgressMessage(String message) {

    }

    @Override
    public void updateProgress(int percentage) {

    }

    @Override
    public void onUploadError(int reference, String error) {

    }

    @Override
    public void onUploadFinish() {

    }

    @Override
    public void onResults(ResultsResponse results) {

    }

    @Override
    public void onResultsError(String message, int mode) {

    }

    @Override
    public void onNewTransactionOk() {

    }

    @Override
    public void onNewTransactionError(String error) {

    }
}
