/*
 * Shows the last onboarding screen. onCreate inflates the layout, fills the texts from ObStrings
 * and then wires the views, which includes listing the workflow's completed steps in a
 * RecyclerView. Pressing the finish button sends the BAM end events, closes the SDK activities and
 * reports the outcome through the workflow callback, while back navigation only logs.
 */
package com.zenmeto.sdk.activities;

import android.content.res.Configuration;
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
import com.zenmeto.sdk.cardio.ObStepsAdapter;
import com.zenmeto.sdk.cardio.Step;
import com.zenmeto.sdk.customviews.ObButton;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.ObWorkflowError;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.utils.ObStrings;

import java.util.List;

/**
 * This class is displayed last and finishes the onboarding process
 */
public class FinishOBActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = FinishOBActivity.class.getSimpleName();

    /**
     * Created in onCreate before populateTexts, which reads every label from it.
     */
    private ObStrings strings;
    private ObButton nextButton;
    private ImageView backButton;

    /**
     * Method to show the string texts
     */
    private void populateTexts() {
        TextView titleTexView = findViewById(R.id.tv_title_step);
        // The title view gets the end-instructions text, and the subtitle view gets the finish
        // title.
        titleTexView.setText(strings.getText("zenmeto_identification_end_instructions"));
        TextView subtitleTextView = findViewById(R.id.tv_subtitle_step);
        subtitleTextView.setText(strings.getText("zenmeto_onboarding_finish_title"));
        TextView instructionTexView = findViewById(R.id.tv_description_step);
        instructionTexView.setText(strings.getText("zenmeto_onboarding_finish"));
        ObButton finishButton = findViewById(R.id.bt_finish);
        finishButton.setText(strings.getText("zenmeto_continue"));
    }

    /**
     * Method to configure root activity
     */
    private void setupViews() {
        //Configurar views
        findViewById(R.id.icon_info_bar_container).setVisibility(View.GONE);
        findViewById(R.id.icon_help_bar_container).setVisibility(View.GONE);
        findViewById(R.id.sec_toolbar).setVisibility(View.GONE);
        // This is the same view that populateTexts labels as finishButton; here it gets the click
        // listener that drives onClick.
        nextButton = findViewById(R.id.bt_finish);
        nextButton.setOnClickListener(this);

        // Bind variable step
        RecyclerView recyclerView = findViewById(R.id.steps_guide);
        // The steps list is bound only when the layout contains the steps_guide view; without that
        // view the screen shows no step summary.
        if (recyclerView != null) {
            // Steps come from the session's workflow, so Session must already hold a workflow when
            // this screen opens.
            List<Step> stepsList = Session.get().getWorkflow().getStepsDone(this);

            ObStepsAdapter obStepsAdapter = new ObStepsAdapter(stepsList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(obStepsAdapter);
        }

        // Control Header
        ViewGroup mainContainer = findViewById(R.id.main_container);
        ImageView infoBtn = findViewById(R.id.icon_info);
        // BAM Flow in
        BAM.sendEvent(BamTypes.INICIO_VISUALIZACION_PANTALLA, BAMScreens.INSTRUCCIONES_FINAL.value());

        // Barra back y titulo
        backButton = findViewById(R.id.back_button);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);

        // When the allowCancellation resource is false, the button is hidden but still takes its
        // layout space and keeps its listener.
        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_ob);

        // Se configuran los textos
        strings = new ObStrings(this);
        // Must run after the strings field is set, since populateTexts reads from it.
        populateTexts();

        setupViews();
    }

    @Override
    public void onBackPressed() {
        // Only logs, so the system back action is swallowed and the final screen cannot be
        // dismissed by back.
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
        try {
            int viewId = view.getId();
            if (viewId == R.id.bt_finish) {
                BAM.sendEvent(BamTypes.BOTON_PULSADO, BamButton.BOTON_FINALIZAR_PROCESO.value());
                BAM.sendEvent(BamTypes.FIN_VISUALIZACION_PANTALLA, BAMScreens.INSTRUCCIONES_FINAL.value());

                // If closing the SDK activities or the success callback throws, the caller instead
                // receives a failed callback with the unknown-on-finish error code and its
                // description.
                try {
                    finishSDKActivities();
                    invokeWorkflowCallback(true, null, null);
                } catch (Exception exception) {
                    invokeWorkflowCallback(false, ObWorkflowError.UNKNOWN_ERROR_ON_FINISH_SDK,
                            ObWorkflowError.UNKNOWN_ERROR_ON_FINISH_SDK.description());
                    exception.printStackTrace();
                    Logger.getInstance().error(TAG, "Hubo un error al finalizar el flujo del SDK");
                }
            } else if (viewId == R.id.back_button) {
                // Routed to onBackPressed, which only logs, so tapping back here has no visible
                // effect.
                onBackPressed();
            }
        } catch (ClassCastException exCast) {
            Logger.getInstance().error(TAG, exCast.toString());
        } catch (NullPointerException exNullP) {
            Logger.getInstance().error(TAG, exNullP.toString());
        }
    }
}
