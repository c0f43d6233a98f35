/*
 * Hosts the instructions screen for one workflow step, chosen by the integer STEP_CODE extra.
 * onCreate reads the code, wires the back button and calls showStepFragment, which puts the facial
 * (code 1) or document-front (code 2) instructions fragment into the container and opens a BAM
 * screen visit. When the step is carried out, executeCurrent closes that BAM visit, hands control
 * back to the StartActivity stored in the Session and finishes this activity. advanceWorkflow does
 * the same after first moving the session one step forward.
 */
package com.zenmeto.sdk.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenmeto.R;
import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.bam.BAM;
import com.zenmeto.sdk.bam.BAMScreens;
import com.zenmeto.sdk.bam.BamTypes;
import com.zenmeto.sdk.cardio.DocumentFrontInstructionsFragment;
import com.zenmeto.sdk.cardio.FacialInstructionsFragment;
import com.zenmeto.sdk.exceptions.StepOutOfBoundsInWorkFlow;
import com.zenmeto.sdk.exceptions.StepsNotFoundException;
import com.zenmeto.sdk.exceptions.WorkFlowNotFoundException;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.ObWorkflowError;
import com.zenmeto.sdk.model.Session;

/**
 * Actividad contenedora de las instrucciones de los distintos pasos
 */
public class InstructionsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = InstructionsActivity.class.getSimpleName();

    /**
     * Stays -1 when the intent carries no extras, which sends showStepFragment to its default
     * branch.
     */
    private int stepCode = -1;

    private ImageView backButton;

    private FacialInstructionsFragment facialFragment;
    private DocumentFrontInstructionsFragment anversoFragment;

    /**
     * Method to show the step on a fragment according to step code
     */
    private void showStepFragment() {
        findViewById(R.id.primary_toolbar_layout).setVisibility(View.VISIBLE);

        // Only codes 1 and 2 attach a fragment. Any other value, such as -1 or the 0 that getInt
        // returns for a missing key, leaves the container empty and only logs.
        switch (stepCode) {
            case 1:
                BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA, BAMScreens.INSTRUCCIONES_FACIAL.value());

                facialFragment = new FacialInstructionsFragment();
                replaceFragment(facialFragment, FacialInstructionsFragment.fragmentTag());
                break;
            case 2:
                BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA, BAMScreens.INSTRUCCIONES_ANVERSO.value());

                anversoFragment = new DocumentFrontInstructionsFragment();
                replaceFragment(anversoFragment, DocumentFrontInstructionsFragment.fragmentTag());
                break;
            default:
                Logger.getInstance().info(TAG, "Code is not initialized");
        }
    }

    /**
     * Replace the current instructions fragment by the fragment recieved
     *
     * @param fragment the new fragment
     * @param fragmentActive the new fragment tag
     */
    public void replaceFragment(Fragment fragment, String fragmentActive) {
        // A null fragment is ignored, leaving both the stored tag and the displayed fragment
        // unchanged.
        if (fragment == null) return;

        // Records the tag of the fragment now shown in the fragmentActive field inherited from
        // BaseActivity.
        this.fragmentActive = fragmentActive;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // replace removes whatever fragment was in the container, so only one instructions
        // fragment is shown at a time. The transaction is not added to the back stack.
        fragmentTransaction.replace(R.id.fl_instructions_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instructions);

        // Get step code
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt yields 0 if STEP_CODE is absent, and 0 matches no case in
            // showStepFragment.
            stepCode = extras.getInt("STEP_CODE");
        }

        // Barra back y titulo
        backButton = findViewById(R.id.back_button);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);

        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            backButton.setVisibility(View.INVISIBLE);
        }

        showStepFragment();
    }

    @Override
    public void onBackPressed() {
        // The cancel dialog is offered only when allowCancellation is true; otherwise back is
        // swallowed and only logged.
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
        if (viewId == R.id.back_button) {
            onBackPressed();
        }
    }

    @Override
    public void executeCurrent() {

        // BAM Flow out
        String eventType = stepCode == 2 ? BAMScreens.INSTRUCCIONES_ANVERSO.value() : BAMScreens.INSTRUCCIONES_FACIAL.value();
        BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, eventType);

        // Requires the session's start activity context to be a StartActivity; any other type
        // makes this cast throw ClassCastException.
        StartActivity element = (StartActivity) Session.get().getStartActivityContext();
        element.executeCurrent();
        // Finishing after delegating removes this instructions screen, so the flow continues from
        // StartActivity.
        finish();
    }

    @Override
    public void handleException(Exception exception, ObWorkflowError obWorkflowError) {
        // BAM Error
        BAM.sendEvent(BamTypes.ERROR_PROCESO_APP, obWorkflowError.description());

        // The BAM error event is sent before the base handling runs.
        super.handleException(exception, obWorkflowError);
    }

    public void advanceWorkflow() {
        try {
            // The session is advanced before executeCurrent hands control back, so the session's
            // current step is already the following one when StartActivity is called.
            Session.get().stepForwardInWorkFlow();
            executeCurrent();
        } catch (StepOutOfBoundsInWorkFlow exStepOut) {
            Logger.getInstance().error(TAG, exStepOut.toString());
            showError(10015);
        } catch (StepsNotFoundException exStepNotF) {
            Logger.getInstance().error(TAG, exStepNotF.toString());
            showError(10015);
        } catch (WorkFlowNotFoundException exWorkFlowNotFoundException) {
            Logger.getInstance().error(TAG, exWorkFlowNotFoundException.toString());
            showError(10015);
        }
    }
}
