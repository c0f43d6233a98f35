/*
 * Collects the document number and the birth and expiry dates entered by the user and passes them
 * to the next workflow step. onCreate opens the BAM manual-entry events, labels the fields from
 * ObStrings and binds the views; the two date fields open a date picker when clicked. Pressing
 * continue copies the field texts into the three value fields and calls executeCurrent.
 * executeCurrent builds a Bundle, advances the session at most once and runs the current step with
 * that Bundle. Workflow exceptions go to handleException, which sends a BAM error and then defers
 * to BaseActivity.
 */
package com.zenmeto.sdk.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenmeto.R;
import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.bam.BAM;
import com.zenmeto.sdk.bam.BAMScreens;
import com.zenmeto.sdk.bam.BamTypes;
import com.zenmeto.sdk.customviews.ObButton;
import com.zenmeto.sdk.customviews.ObEditTextDatePicker;
import com.zenmeto.sdk.exceptions.StepNotHandledException;
import com.zenmeto.sdk.exceptions.StepOutOfBoundsInWorkFlow;
import com.zenmeto.sdk.exceptions.StepsNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotStartedException;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.ObWorkflowError;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.utils.ObStrings;

/**
 * Activity to enter data manually
 */
public class ManualActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ManualActivity.class.getSimpleName();

    private ObButton continueButton;
    private ImageView backButton;
    private EditText dni;
    private EditText birthDate;
    private EditText expiryDate;
    private ObStrings strings;

    /**
     * These hold the last submitted texts. They start empty so that executeCurrent can trim them
     * even before any submit.
     */
    private String dniVal = "";
    private String birthDateVal = "";
    private String expiryDateVal = "";

    /**
     * Set once the workflow has been advanced past this step, so a retry after a caught exception
     * does not advance it again.
     */
    private boolean steppedForward = false;

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The soft keyboard is hidden only while an input method is accepting text, using the
            // window token of the view that currently has focus.
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Method to show the string texts
     */
    private void populateTexts() {
        TextView titleTexView = findViewById(R.id.tv_title_step);
        titleTexView.setText(strings.getText("zenmeto_manual_data_title"));
        TextView descriptionTextView = findViewById(R.id.tv_description);
        descriptionTextView.setText(strings.getText("zenmeto_desc_manual_data"));
        // Each field gets the same text twice, as the TextInputLayout hint and as the EditText
        // hint.
        TextInputLayout inputLayoutDNI = findViewById(R.id.til_document_number);
        inputLayoutDNI.setHint(strings.getText("zenmeto_document_number"));
        EditText et = findViewById(R.id.et_document_number);
        et.setHint(strings.getText("zenmeto_document_number"));
        TextInputLayout inputLayoutBirth = findViewById(R.id.til_birth_date);
        inputLayoutBirth.setHint(strings.getText("zenmeto_born_date"));
        et = findViewById(R.id.et_born_date);
        et.setHint(strings.getText("zenmeto_born_date"));
        TextInputLayout inputLayoutExpiry = findViewById(R.id.til_expiry_date);
        inputLayoutExpiry.setHint(strings.getText("zenmeto_expired_date"));
        et = findViewById(R.id.et_expired_date);
        et.setHint(strings.getText("zenmeto_expired_date"));
        ObButton b = findViewById(R.id.bt_continue);
        b.setText(strings.getText("zenmeto_continue"));
    }

    private void bindViews() {
        continueButton = findViewById(R.id.bt_continue);
        continueButton.setOnClickListener(this);

        backButton = findViewById(R.id.back_button);
        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            backButton.setVisibility(View.INVISIBLE);
        }

        dni = findViewById(R.id.et_document_number);
        birthDate = findViewById(R.id.et_born_date);
        expiryDate = findViewById(R.id.et_expired_date);

        // Back, continue and both date fields all use this activity as their listener; onClick
        // tells them apart by view id.
        backButton.setOnClickListener(this);

        // Clicks on the date fields are turned by onClick into an ObEditTextDatePicker for that
        // field.
        expiryDate.setOnClickListener(this);
        birthDate.setOnClickListener(this);
    }

    @Override
    public void executeCurrent() {
        Bundle step = new Bundle();
        // The step receives the keys documentNumber, dateOfExpiry and dateOfBirth. Values are
        // trimmed, so " 12345678 " arrives as "12345678".
        step.putString("documentNumber", dniVal.trim());
        step.putString("dateOfExpiry", expiryDateVal.trim());
        step.putString("dateOfBirth", birthDateVal.trim());

        // BAM Flow out
        BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, BAMScreens.INTRO_MANUAL_DATOS.value());

        try {
            if (!steppedForward) {
                Session.get().stepForwardInWorkFlow();
                steppedForward = true;
            }
            // Runs the step the session holds after advancing, passing it this activity and the
            // bundle.
            Session.get().getCurrentStepInWorkflow().execute(this, step);
            BAM.sendEvent(BamTypes.FIN_INTRO_MANUAL, null);
            // Only a step that runs without throwing closes this screen. After a failure the
            // activity stays open and keeps the entered data.
            finish();
        } catch (StepNotHandledException stepNotHandledException) {
            handleException(stepNotHandledException, ObWorkflowError.STEP_NOT_HANDLED_EXCEPTION);
        } catch (StepOutOfBoundsInWorkFlow stepOutOfBoundsInWorkflow) {
            handleException(stepOutOfBoundsInWorkflow, ObWorkflowError.STEP_OUT_OF_BOUNDS_IN_WORKFLOW);
        } catch (WorkFlowNotStartedException workFlowNotStartedException) {
            handleException(workFlowNotStartedException, ObWorkflowError.WORKFLOW_NOT_STARTED);
        } catch (StepsNotFoundException stepsNotFoundException) {
            handleException(stepsNotFoundException, ObWorkflowError.STEP_NOT_FOUND_EXCEPTION);
        } catch (WorkFlowNotFoundException workFlowNotFoundException) {
            handleException(workFlowNotFoundException, ObWorkflowError.WORKFLOW_NOT_FOUND);
        }
    }

    @Override
    public void handleException(Exception exception, ObWorkflowError obWorkflowError) {
        // BAM Error
        BAM.sendEvent(BamTypes.ERROR_PROCESO_INTRO_MANUAL, obWorkflowError.description());

        super.handleException(exception, obWorkflowError);
    }

    public void submitManualData() {
        // Reads the field texts at submit time, so editing a field and submitting again replaces
        // the previous values.
        dniVal = dni.getText().toString();
        birthDateVal = birthDate.getText().toString();
        expiryDateVal = expiryDate.getText().toString();
        executeCurrent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_data);

        // BAM Flow in
        BAM.sendEvent(BamTypes.INICIO_INTRO_MANUAL, null);
        BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA, BAMScreens.INTRO_MANUAL_DATOS.value());

        strings = new ObStrings(this);
        populateTexts();
        bindViews();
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
        // Every click first removes focus from the document-number field and hides the keyboard,
        // whichever view was clicked.
        dni.clearFocus();
        hideKeyboard();
        if (viewId == R.id.bt_continue) {
            submitManualData();
        } else if (viewId == R.id.et_born_date || viewId == R.id.et_expired_date) {
            // The clicked field's id is passed to the picker together with this activity.
            ObEditTextDatePicker datePicker = new ObEditTextDatePicker(this, viewId);
            datePicker.show();
        } else if (viewId == R.id.back_button) {
            onBackPressed();
        }
    }
}
