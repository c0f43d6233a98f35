/*
 * Lets the user pick how to identify: document capture, passport capture or manual data entry.
 * Each choice clears the session workflow flags for the other paths and then hands over to
 * StartActivity. onCreate builds the localized strings, sets the texts and wires the buttons. It
 * then hides any button whose path the current Session workflow does not offer. A click in onClick
 * edits that workflow, writes it back to Session and replaces this screen with StartActivity, or
 * shows a configuration-error toast when the NFC or passport flags rule the choice out.
 */
package com.zenmeto.sdk.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmeto.R;
import com.zenmeto.sdk.BaseActivity;
import com.zenmeto.sdk.bam.BAM;
import com.zenmeto.sdk.bam.BamButton;
import com.zenmeto.sdk.bam.BamTypes;
import com.zenmeto.sdk.customviews.ObButton;
import com.zenmeto.sdk.customviews.ObSnackbar;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.model.Workflow;
import com.zenmeto.sdk.utils.ObStrings;

public class SelectActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = SelectActivity.class.getSimpleName();

    private ObButton documentButton;
    private ObButton passportButton;
    private ObButton manualButton;
    private ObStrings strings;
    private ImageView backButton;
    private String customerName;

    /**
     * Needs strings to be set first, so onCreate builds the ObStrings before calling this.
     */
    private void setupTexts() {
        ((TextView) findViewById(R.id.tv_title_step)).setText(strings.getText("zenmeto_identification_start_instructions"));
        ((TextView) findViewById(R.id.tv_description)).setText(strings.getText("zenmeto_select_type_document"));
        ((ObButton) findViewById(R.id.bt_document)).setText(strings.getText("zenmeto_document"));
        ((ObButton) findViewById(R.id.bt_passport)).setText(strings.getText("zenmeto_passport"));
        ((ObButton) findViewById(R.id.bt_manual)).setText(strings.getText("zenmeto_manual_data"));
    }

    private void setupViews() {
        ViewGroup mainContainer = findViewById(R.id.main_container);
        findViewById(R.id.toolbar);
        findViewById(R.id.sec_toolbar);
        TextView barTitle = findViewById(R.id.bar_title);
        findViewById(R.id.icon_help_bar_container);
        findViewById(R.id.icon_info_bar_container);
        ImageView iconInfoBar = findViewById(R.id.icon_info_bar);

        //Set click listeners
        documentButton=findViewById(R.id.bt_document);
        documentButton.setOnClickListener(this);
        passportButton=findViewById(R.id.bt_passport);
        passportButton.setOnClickListener(this);
        manualButton=findViewById(R.id.bt_manual);
        manualButton.setOnClickListener(this);
        backButton = findViewById(R.id.back_button);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);
        // The allowCancellation resource decides whether the user may abandon the process from
        // this screen; INVISIBLE keeps the button's layout space.
        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            backButton.setVisibility(View.INVISIBLE);
        }

        updateButtonVisibility();

        ObSnackbar obSnackbar =  findViewById(R.id.ob_snackbar);
    }

    /**
     * Only ever hides buttons and never makes one visible again, so a flag that returns to true
     * later does not bring its button back on this instance.
     */
    private void updateButtonVisibility() {
        Workflow workflow = Session.get().getWorkflow();
        if(!workflow.hasDocs()) documentButton.setVisibility(View.INVISIBLE);
        if(!workflow.hasManual()) manualButton.setVisibility(View.INVISIBLE);

        if(!workflow.hasPassport() )
            passportButton.setVisibility(View.INVISIBLE);

        if (!getResources().getBoolean(R.bool.allowCancellation)) {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes this screen by itself; without
        // allowCancellation it only logs.
        if (getResources().getBoolean(R.bool.allowCancellation)) {
            showCancelProcessDialog();
        }
        Logger.getInstance().debug(TAG,"onBackPressed()");
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        boolean startActivity = false;
        Workflow workflow = Session.get().getWorkflow();
        // The intent is built before the branch is known, but it is started only when
        // startActivity ends up true; a back-button click or an unknown view leaves it unused.
        Intent i = new Intent(this, StartActivity.class);
        i.putExtra("customer_name_extra",customerName);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

         if (viewId == R.id.bt_manual) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO,BamButton.BOTON_SELECCIONAR_INTRODUCCION_MANUAL.value());
            // Manual entry goes ahead only when the workflow has NFC; it then drops the document
            // and passport paths so only the manual one remains.
            if(workflow.hasNfc()){
                workflow.setHasDocs(false);
                workflow.setHasPassport(false);
                startActivity = true;
            }else{
                    startActivity = false;
                    Toast.makeText(this,strings.getText("zenmeto_config_error"),Toast.LENGTH_SHORT).show();
            }

        } else if (viewId == R.id.bt_passport) {
             BAM.sendEvent(BamTypes.BOTON_PULSADO,BamButton.BOTON_SELECCIONAR_CAPTURA_PASAPORTE.value());
            // Passport needs both NFC and the passport flag, otherwise the same config-error toast
            // is shown and the user stays here.
            if(workflow.hasNfc() && workflow.hasPassport()){
                workflow.setHasDocs(false);
                workflow.setHasManual(false);
                startActivity = true;
            }else{
                startActivity = false;
                Toast.makeText(this,strings.getText("zenmeto_config_error"),Toast.LENGTH_SHORT).show();
            }

        } else if (viewId == R.id.bt_document) {
            BAM.sendEvent(BamTypes.BOTON_PULSADO,BamButton.BOTON_SELECCIONAR_CAPTURA_DOCUMENTOS.value());
            // Document capture has no precondition, so it always proceeds after turning off the
            // passport and manual paths.
            workflow.setHasPassport(false);
            workflow.setHasManual(false);
            startActivity = true;
        } else if (viewId == R.id.back_button) {
            onBackPressed();
        }

        if(startActivity){
            // Stores the edited workflow back into the Session before leaving; finish removes this
            // selection screen so back cannot return to it.
            Session.get().setWorkflow(workflow);
            startActivity(i);
            finish();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        strings = new ObStrings(this);
        setupTexts();
        setupViews();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
