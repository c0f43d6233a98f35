/*
 * Shows an error screen for the integer errorCode extra and offers a single action button.
 * onCreate binds the toolbar views and sets the default title and warning icon. Next,
 * showErrorCode maps the code to a list of ErrorDescription entries, an optional title and a retry
 * action, and populateViews renders that state. Codes in the retry group produce a retry button,
 * whose click returns result 900 to the caller and closes the screen. All other codes produce a
 * go-home button, which closes the SDK activities and reports a failed workflow; showErrorCode
 * must run before populateViews, because populateViews only reads the fields that showErrorCode
 * fills.
 */
package com.zenmeto.sdk.activities;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.zenmeto.sdk.cardio.ErrorDescriptionAdapter;
import com.zenmeto.sdk.customviews.ObButton;
import com.zenmeto.sdk.exceptions.StepNotHandledException;
import com.zenmeto.sdk.exceptions.StepOutOfBoundsInWorkFlow;
import com.zenmeto.sdk.exceptions.StepsNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotStartedException;
import com.zenmeto.sdk.model.ErrorDescription;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.ObWorkflowError;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.utils.ObStrings;

import java.util.List;

public class ObErrorActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ObErrorActivity.class.getSimpleName();
    /**
     * If this stays null, populateViews leaves the RecyclerView without an adapter.
     */
    private List<ErrorDescription> errorDescriptions = null;
    private View toolbar;
    private View secToolbar;
    private TextView barTitle;
    private View helpBarContainer;
    private View infoBarContainer;
    private ImageView infoBarIcon;
    private ImageView backButton;

    private String defaultTitle;
    /**
     * Null unless the error code sets a specific title; populateViews then falls back to
     * defaultTitle.
     */
    private String errorMessage;
    private int iconRes;
    /**
     * 0 means retry and 1 means go home. The value stays -1 only if showErrorCode never set it,
     * and onClick then just logs a warning.
     */
    private int retryAction = -1;
    /**
     * Label for the action button; populateViews hides the button while this is null or empty.
     */
    private String buttonText = null;
    private ObStrings strings;

    private void showErrorCode(int errCode) {
        //Controlamos si se puede reintentar el paso en el que estamos o debemos ir a home
        boolean goHome = true;
        // Each case picks the description list and whether the step can be retried. Codes 10004,
        // 10013, 10014, 10016 and 10017 go home, and 10001 to 10003, 10005 to 10012 and 10019 to
        // 10021 retry. Any other code, such as 10015, shows the generic error and goes home.
        switch (errCode) {
            case 10001:
                setErrorDescriptions(ErrorDescription.documentCaptureError(this));
                goHome = false;
                break;
            case 10002:
                setErrorDescriptions(ErrorDescription.nonFaceDocument(this));
                goHome = false;
                break;
            case 10003:
                setErrorDescriptions(ErrorDescription.noEdgeDocumentCut(this));
                goHome = false;
                break;
            case 10005:
                setErrorDescriptions(ErrorDescription.nonMachineReadable(this));
                goHome = false;
                break;
            case 10004:
                setErrorDescriptions(ErrorDescription.facialInfoMissing(this));
                goHome = true;
                break;
            case 10006:
                setErrorDescriptions(ErrorDescription.faceNotFound(this));
                goHome = false;
                break;
            case 10007:
                setErrorDescriptions(ErrorDescription.faceNonUnique(this));
                goHome = false;
                break;
            case 10008:
                setErrorDescriptions(ErrorDescription.nonImageFile(this));
                goHome = false;
                break;
            case 10009:
                setErrorDescriptions(ErrorDescription.nonMachineValidationFace(this));
                goHome = false;
                break;
            case 10010:
                setErrorDescriptions(ErrorDescription.nonValidFace(this));
                goHome = false;
                break;
            case 10011:
                setErrorDescriptions(ErrorDescription.nonFaceBlur(this));
                goHome = false;
                break;
            case 10012:
                setErrorDescriptions(ErrorDescription.nonLiveness(this));
                goHome = false;
                break;
            case 10013:
                setErrorDescriptions(ErrorDescription.nonUserCancellation(this));
                goHome = true;
                break;
            case 10014:
                setErrorDescriptions(ErrorDescription.nonSupportedDocument(this));
                goHome = true;
                break;
            case 10016:
                setErrorDescriptions(ErrorDescription.errorFlow(this));
                // Only this case and the default replace the bar title with the flow-error text;
                // all other cases keep defaultTitle.
                setErrorMessage(strings.getText("zenmeto_flow_error"));
                goHome = true;
                break;
            case 10017:
                setErrorDescriptions(ErrorDescription.documentNumberOwnerMismatch(this));
                goHome = true;
                break;
            case 10019:
                setErrorDescriptions(ErrorDescription.errorComponent(this));
                goHome = false;
                break;
            case 10020:
                setErrorDescriptions(ErrorDescription.errorLocationService(this));
                goHome = false;
                break;
            case 10021:
                setErrorDescriptions(ErrorDescription.errorBluetoothService(this));
                goHome = false;
                break;
            default:
                setErrorDescriptions(ErrorDescription.genericError(this));
                setErrorMessage(strings.getText("zenmeto_flow_error"));
                goHome = true;
                break;
        }

        // Pintamos o reintentar o ir al home
        if (!goHome) {
            makeCenterToast(strings.getText("zenmeto_retry"));
            setRetryAction(0);
        } else {
            makeCenterToast(strings.getText("zenmeto_go_init"));
            setRetryAction(1);
        }
    }

    private void setRetryAction(int action) {
        this.retryAction = action;
    }

    /**
     * Only stores the label for the action button; populateViews is what applies it.
     */
    private void makeCenterToast(String text) {
        buttonText = text;
    }

    private void setErrorMessage(String text) {
        errorMessage = text;
    }

    private void setErrorDescriptions(List<ErrorDescription> descriptions) {
        errorDescriptions = descriptions;
    }

    /**
     * Method to configure root activity
     */
    private void populateViews() {
        //Configurar views
        backButton.setClickable(true);
        backButton.setOnClickListener(ObErrorActivity.this);

        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            backButton.setVisibility(View.INVISIBLE);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_error_desc);
        // The adapter is attached only for a non-null list; with a null list the RecyclerView
        // stays empty.
        if (errorDescriptions != null) {
            ErrorDescriptionAdapter obStepsAdapter = new ErrorDescriptionAdapter(errorDescriptions);
            recyclerView.setLayoutManager(new LinearLayoutManager(ObErrorActivity.this));
            recyclerView.setAdapter(obStepsAdapter);
        }

        ObButton actionButton = findViewById(R.id.bt_action);

        if (TextUtils.isEmpty(buttonText)) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setText(buttonText);
            actionButton.setOnClickListener(this);
        }

        // Barra back y titulo
        if (errorMessage == null) {
            barTitle.setText(defaultTitle);
        } else {
            barTitle.setText(errorMessage);
        }

        infoBarIcon.setImageResource(iconRes);

        // The info container is shown and the help container hidden, so the bar shows the warning
        // icon set just above.
        infoBarContainer.setVisibility(View.VISIBLE);
        helpBarContainer.setVisibility(View.GONE);

        toolbar.setVisibility(View.VISIBLE);
        secToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ob_error);

        // Se configuran los textos
        strings = new ObStrings(this);

        toolbar = findViewById(R.id.toolbar);
        secToolbar = findViewById(R.id.sec_toolbar);

        barTitle = findViewById(R.id.bar_title);
        // The setTextAppearance overload without a Context exists only from API 23 (M). Older
        // versions need the overload that takes a Context.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            barTitle.setTextAppearance(R.style.AppTheme_Onboarding_ErrorToolbarTitle);
        } else {
            barTitle.setTextAppearance(ObErrorActivity.this, R.style.AppTheme_Onboarding_ErrorToolbarTitle);
        }

        helpBarContainer = findViewById(R.id.icon_help_bar_container);
        infoBarContainer = findViewById(R.id.icon_info_bar_container);
        infoBarIcon = findViewById(R.id.icon_info_bar);
        backButton = findViewById(R.id.back_button);
        // populateViews reads these defaults, and the title is used only when showErrorCode leaves
        // errorMessage null.
        defaultTitle = strings.getText("zenmeto_error_identification");
        iconRes = R.drawable.ic_warning_red;

        // Se recibe el mensaje de error
        int errorCode = getIntent().getIntExtra("errorCode", 10015);

        // BAM Error
        BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA, BAMScreens.ERROR.value());

        showErrorCode(errorCode);

        populateViews();
    }

    @Override
    public void executeCurrent() {
        try {
            // Runs the session's current step again with this activity. Each workflow exception is
            // logged and reported through showError with code 10015.
            Session.get().getCurrentStepInWorkflow().execute(this);
        } catch (StepNotHandledException stepNotHandledException) {
            Logger.getInstance().error(TAG, stepNotHandledException.toString());
            showError(10015);
        } catch (StepOutOfBoundsInWorkFlow stepOutOfBoundsInWorkflow) {
            Logger.getInstance().error(TAG, stepOutOfBoundsInWorkflow.toString());
            showError(10015);
        } catch (WorkFlowNotStartedException workFlowNotStartedException) {
            Logger.getInstance().error(TAG, workFlowNotStartedException.toString());
            showError(10015);
        } catch (StepsNotFoundException stepsNotFoundException) {
            Logger.getInstance().error(TAG, stepsNotFoundException.toString());
            showError(10015);
        } catch (WorkFlowNotFoundException workFlowNotFoundException) {
            Logger.getInstance().error(TAG, workFlowNotFoundException.toString());
            showError(10015);
        }
    }

    @Override
    public void onBackPressed() {
        if(getResources().getBoolean(R.bool.allowCancellation)){
            showCancelProcessDialog();
        }

        Logger.getInstance().debug(TAG, "onBackPressed()");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.bt_action) {
            switch (retryAction) {
                case 0:
                    //Reintentar
                    // BAM Event
                    BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_REINTENTAR_ERROR.value());
                    BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, BAMScreens.ERROR.value());

                    // The retry path only closes this screen, with result code 900 and no data,
                    // and leaves the launching activity to act on that result.
                    setResult(900, null);
                    finish();
                    break;
                case 1:
                    // BAM Event
                    BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_IR_INICIO_ERROR.value());
                    BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, BAMScreens.ERROR.value());

                    // Ir al inicio, cerrar onboarding
                    finishSDKActivities();
                    invokeWorkflowCallback(false, ObWorkflowError.MAX_RETRIES_EXCEDEED,
                            ObWorkflowError.MAX_RETRIES_EXCEDEED.description());
                    break;
                default:
                    // Reached when retryAction is still -1 or holds any value other than 0 or 1;
                    // nothing happens beyond the warning.
                    Logger.getInstance().warn(TAG, "Not handled");
            }
        } else if (viewId == R.id.back_button) {
            // Back behaves like onBackPressed: it shows the cancel dialog when cancellation is
            // allowed and otherwise only logs.
            onBackPressed();
        }
    }
}
