/*
 * Bridges two JavaScript actions to a native identity-capture flow that runs in ObActivity.
 * execute stores the caller's CallbackContext and dispatches to start or startNew. Both call
 * getConfig, which reads the argument objects into ConfigSdk, UserData, uid and tokenDob, copies
 * them into the EnvConfig and Session singletons, and loads screen texts into ObStrings through
 * setTexts. start launches the activity at once. startNew first shows a blocking dialog and asks
 * SaasPresenter for a new transaction, and launches the activity only from onNewTransactionOk. The
 * activity's result code, or a presenter callback, is reported on the stored callback, so every
 * reply goes to the most recent execute call.
 */
package com.zenmeto.dob;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenmeto.doblogger.library.entities.LogType;
import com.zenmeto.sdk.model.NewTransactionRequest;
import com.zenmeto.sdk.model.ResultsResponse;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.model.Workflow;
import com.zenmeto.sdk.mvp.SaasMVP;
import com.zenmeto.sdk.mvp.SaasPresenter;
import com.zenmeto.sdk.utils.EnvConfig;
import com.zenmeto.sdk.utils.ObStrings;
import com.melririx.dob.UserData;
import com.zenmeto.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the presenter's view interface so SaasPresenter can report back into this plugin. The
 * new-transaction pair and onNewDeviceFinish reply to JavaScript, updateProgress and
 * onNewDeviceError just log, and the other callbacks shown have empty bodies.
 */
public class StartSdkDob extends CordovaPlugin implements SaasMVP.View {

    /**
     * Local copies of the EnvConfig environment codes, chosen in getConfig from the config's
     * environment string.
     */
    private static final int PRE = EnvConfig.PRE;
    private static final int PRO = EnvConfig.PRO;
    /**
     * A fresh ObStrings replaces this at the start of each setTexts call, and the section setters
     * write through it.
     */
    private ObStrings obStrings;
    private String customerName = "Pedro";
    /**
     * uid and tokenDob start empty and change only when an argument object carries the matching
     * key. A later call without those keys therefore reuses the values of an earlier call on the
     * same plugin instance.
     */
    private String uid = "";
    private String tokenDob = "";
    /**
     * Created in startup and cancelled by onNewTransactionOk or onNewTransactionError.
     */
    private ProgressDialog progressDialog;

    /**
     * Rebuilt by every getConfig call, so config values do not carry over between calls. Keys
     * absent from the config object keep whatever ConfigSdk's constructor sets.
     */
    private ConfigSdk configSdk;
    /**
     * Replaced only when an argument holds a non-empty userData object whose nine fields are all
     * readable. Otherwise the value from an earlier call, or null, remains, and that is what
     * startup checks.
     */
    private UserData userData;
    /**
     * Shared reply channel for the asynchronous paths: onActivityResult and the presenter
     * callbacks all answer on whichever context was stored last.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch because the replies come later from other callbacks. Returning
        // false for any other action tells Cordova the action is not handled.
        this.callbackContext = callbackContext;

        // Action names are compared case-sensitively, so "Start" falls through to false, unlike
        // the argument keys in getConfig.
        if (action.equals("start")) {
            start(args, callbackContext);
            return true;
        }  if (action.equals("startNew")) {
            startNew(args, callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Each element of args is read as an object, and its keys are matched case-insensitively
     * against config, userData, uid and tokenDob; other keys are ignored. For example,
     * [{"config":{...}},{"uid":"u1","tokenDob":"t1"}] fills configSdk from the first element and
     * the ids from the second. A JSONException ends the remaining keys of that element only, and
     * the following elements are still read. The singleton updates after the loop run even if
     * every element failed.
     */
    private void getConfig(JSONArray args) {
        // Built with the application context, not the activity.
        configSdk = new ConfigSdk(cordova.getActivity().getApplicationContext());

        for (int i = 0; i < args.length() ; i++) {
            try {
                // getJSONObject throws for an element that is not an object, and the catch below
                // absorbs that before moving to the next element.
                JSONObject json = args.getJSONObject(i);
                for(Iterator iterator = json.keys(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    // equalsIgnoreCase lets "Config" or "CONFIG" match too.
                    if (key.equalsIgnoreCase("config")) {
                        JSONObject item = json.getJSONObject(key);

                        // An empty config object {} skips every setter and the texts, leaving
                        // configSdk at its constructor values.
                        if (item.length() > 0) {
                            ArrayList<String> identifiers = new ArrayList<>();
                            // identifiers is read first. With org.json, getJSONArray throws
                            // JSONException if the key is absent or not an array, which sends
                            // control to the catch before any setter below runs.
                            JSONArray jArray = item.getJSONArray("identifiers");

                            if (jArray != null) {
                                for (int j = 0; j < jArray.length(); j++)
                                    identifiers.add(jArray.getString(j));
                            }

                            // The setters run in this order, and each getter throws on a missing
                            // or mistyped key, so the first bad key stops the rest. With
                            // step_max_retries missing, upload_check through environment are set,
                            // while the retries, timeout, video, BAM and texts steps are skipped.
                            configSdk.setUpload_check(item.getBoolean("upload_check"));
                            configSdk.setBearer(item.getString("bearer"));
                            configSdk.setClean_view_stack(item.getBoolean("clean_view_stack"));
                            configSdk.setIdentifiers(identifiers);
                            configSdk.setEnvironment(item.getString("environment"));
                            configSdk.setStepMaxRetries(item.getInt("step_max_retries"));
                            configSdk.setStepMaxTimeout(item.getInt("step_max_timeout"));
                            // Read as a double; Session later receives it cast to int, so 12.9
                            // becomes 12.
                            configSdk.setVideoDuration(item.getDouble("videoDuration"));
                            configSdk.setBamEnabled(item.getBoolean("bam_enabled"));
                            configSdk.setBamUID(item.getString("bam_uid"));

                            // Textos de los steps

                            JSONObject texts = item.getJSONObject("texts");
                            // texts is read after all the other config keys, so a failure on any
                            // of them skips the texts too. setTexts writes the texts before it
                            // returns, so the activity launch in start sees them.
                            setTexts(texts);
                        }
                    } else if (key.equalsIgnoreCase("userData")) {
                        JSONObject item = json.getJSONObject(key);

                        if (item.length() > 0) {
                            // All nine userData fields are required. If any getString throws, the
                            // assignment never happens and userData keeps its earlier value.
                            userData = new UserData(item.getString("docID"), item.getString("name"), item.getString("lastName1"), item.getString("lastName2"), item.getString("mobilePhone"),
                                    item.getString("country"), item.getString("email"), item.getString("application"), item.getString("clienteID"));
                        }
                    } else if (key.equalsIgnoreCase("uid")) {
                        // uid and tokenDob are read from the top level of an element, not from
                        // inside config.
                        uid = json.getString(key);
                    } else if (key.equalsIgnoreCase("tokenDob")) {
                        tokenDob = json.getString(key);
                    }
                }
            } catch (JSONException e) {
                // Only the stack trace is printed; the caller gets no reply about the parse
                // failure.
                e.printStackTrace();
            }
        }

        // The environment string comes from configSdk, which is rebuilt on each call, and the
        // match is case-insensitive. PRE clears the client id and PRO sets a fixed one. Any other
        // string leaves the EnvConfig environment and client as an earlier call set them.
        if (configSdk.getEnvironment().equalsIgnoreCase("PRE")) {
            EnvConfig.getInstance().setEnvironment(PRE);
            EnvConfig.getInstance().setClient("");
        } else if (configSdk.getEnvironment().equalsIgnoreCase("PRO")) {
            EnvConfig.getInstance().setEnvironment(PRO);
            EnvConfig.getInstance().setClient("selae");
        }

        // These writes run whatever the environment. They copy bearer and identifiers from
        // configSdk and fix the source, the log switches, and a send list that holds just ERROR.
        EnvConfig.getInstance().setBearer(configSdk.getBearer());
        EnvConfig.getInstance().setSource("app");
        EnvConfig.getInstance().setIdentifiers(configSdk.getIdentifiers());
        EnvConfig.getInstance().logEnable(false);
        EnvConfig.getInstance().showLogs(true);
        ArrayList<LogType> logTypeList = new ArrayList<>();
        logTypeList.add(LogType.ERROR);
        EnvConfig.getInstance().setTypesToSend(logTypeList);

        // Sets token y uid
        Session.get().getSaasIdentification().setUserId(uid);
        // Written into the Session singleton that the activity shares; empty strings reach it when
        // no call has supplied the keys.
        Session.get().getSaasIdentification().setTokenDob(tokenDob);

        // Sets workflow
        Workflow workflow = new Workflow(true, true, true,true, false, false);
        // onNewTransactionOk sets the same six-flag workflow again, so a change here has to be
        // mirrored there for the startNew path.
        Session.get().setWorkflow(workflow);

        Session.get().setShowTorch(true);
        Session.get().setUploadAndCheck(configSdk.isUpload_check());

        // The four document step durations are set to zero rather than read from config.
        Session.get().setShowDniFrontStepDuration(0);
        Session.get().setShowDniFrontSuccessStepDuration(0);
        Session.get().setShowDniBackStepDuration(0);
        Session.get().setShowDniBackSuccessStepDuration(0);
        // The cast drops the fractional part of the double.
        Session.get().setVideoTimeoutDuration((int) configSdk.getVideoDuration());

        // Step limits go to EnvConfig, while the video duration above goes to Session.
        EnvConfig.getInstance().setStepMaxTimeout(configSdk.getStepMaxTimeout());
        EnvConfig.getInstance().setStepMaxRetries(configSdk.getStepMaxRetries());

        // Sets BAM
        EnvConfig.getInstance().setBamUID(configSdk.getBamUID());
        // On the startNew path, onNewTransactionOk later replaces the BAM UID with the session
        // user id and turns BAM off, whatever bam_enabled said.
        EnvConfig.getInstance().setBamEnabled(configSdk.isBamEnabled());
        EnvConfig.getInstance().setBamClientId("selae");
    }

    //---------------- START WITHOUT PREVIOUS NEW TRANSACTION ------------------------//

    private void start(JSONArray args, final CallbackContext callbackContext) {
        // Only emptiness of the array is checked, so [{}] passes and the activity starts with
        // default config and no texts.
        if (args.length() > 0) {
            // getConfig runs synchronously on the calling thread, so Session, EnvConfig and the
            // texts are in place before the launch below is queued.
            getConfig(args);

            // The launch is posted to Cordova's thread pool and start returns right away; the
            // JavaScript reply comes later from onActivityResult.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // This plugin has to be registered as the result callback before
                    // startActivityForResult, so that the activity's result is routed to
                    // onActivityResult here.
                    cordova.setActivityResultCallback(StartSdkDob.this);
                    Intent intent = new Intent(cordova.getActivity(), ObActivity.class);
                    // Request code 0 is passed, and onActivityResult does not read it.
                    cordova.getActivity().startActivityForResult(intent, 0);
                }
            });

        } else {
            // Replies on the context passed to this call, which is the same one execute stored.
            callbackContext.error("Expected one non-empty argument.");
        }
    }

    /**
     * Only resultCode is examined; requestCode and the intent are ignored. Codes -4 to -1 send
     * errors meaning, in order, a step not handled by the workflow, no workflow steps found, no
     * workflow start found and too many retries, and 0 sends success. Any other code, such as 1 or
     * -5, hits no case, so no reply is sent for that call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (resultCode) {
            case -4:
                callbackContext.error("Paso no controlado por el workflow");
                break;
            case -3:
                callbackContext.error("No se encontraron pasos en el workflow");
                break;
            case -2:
                callbackContext.error("No se encuentra el inicio del workflow");
                break;
            case -1:
                callbackContext.error("Se ha excedido el numero de reintentos");
                break;
            case 0:
                callbackContext.success();
                break;
        }
    }

    //---------------- START WITH PREVIOUS NEW TRANSACTION ------------------------//

    private void startNew(JSONArray args, final CallbackContext callbackContext) {
        // Same emptiness check as start, with a different error text.
        if (args.length() > 0) {
            // getConfig has to run first because startup depends on the userData it may set.
            getConfig(args);
            // startup replies on the stored callbackContext, which is the same context passed to
            // this method.
            startup(args);
        } else {
            callbackContext.error("Empty message!");
        }
    }

    /**
     * Precondition: userData must already be set, from this call's args or a previous call's. With
     * no userData the call fails with an error before the dialog is shown. The dialog cannot be
     * cancelled by the user, so it stays until onNewTransactionOk or onNewTransactionError cancels
     * it.
     */
    private void startup(final JSONArray args) {
        if (userData == null) {
            callbackContext.error("Expected userData.");
            return;
        }
        // The dialog is built on the activity with the plugin's dialog style and shown before the
        // request, so it covers the screen while the transaction is created.
        progressDialog = new ProgressDialog(cordova.getActivity(), R.style.AppTheme_Onboarding_AlertDialog);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Iniciando proceso de identificación");
        progressDialog.show();

        // Call new transaction
        NewTransactionRequest newTransactionRequest = new NewTransactionRequest();
        // Capture types are fixed here: facial, OCR and video on, signature off. Config cannot
        // change them.
        newTransactionRequest.setwFtype_Facial(true);
        newTransactionRequest.setwFtype_OCR(true);
        newTransactionRequest.setwFtype_Video(true);
        newTransactionRequest.setwFtype_Sign(false);
        newTransactionRequest.setApplication(userData.getApplication());
        newTransactionRequest.setDocID(userData.getDocID());
        newTransactionRequest.setName(userData.getName());
        newTransactionRequest.setLastname1(userData.getLastName1());
        newTransactionRequest.setLastname2(userData.getLastName2());
        newTransactionRequest.setCountry(userData.getCountry());
        newTransactionRequest.setMobilePhone(userData.getMobilePhone());
        newTransactionRequest.setEmail(userData.getEmail());
        // Priority, retries and process time are constants; the step_max_retries config value does
        // not reach this request.
        newTransactionRequest.setPriority(3);
        newTransactionRequest.setMaxRetries(3);
        newTransactionRequest.setMaxProcessTime(30);
        newTransactionRequest.setClientID(userData.getClientID());

        // A new presenter is created for each call with this plugin as its view and is not kept in
        // a field. Its outcome comes back through onNewTransactionOk or onNewTransactionError.
        SaasPresenter saasPresenter = new SaasPresenter(this, cordova.getActivity());
        // The result is delivered through the view callbacks rather than as a return value, so
        // startup ends here with the dialog still showing.
        saasPresenter.newTransaction(newTransactionRequest);
    }

    /**
     * Cancels the dialog and then, on a Cordova pool thread, reapplies the session flow settings
     * and sets BAM from the session user id with BAM disabled. It then launches the activity,
     * whose result reaches onActivityResult with the same code mapping that start uses.
     */
    @Override
    public void onNewTransactionOk() {
        // Depends on startup having created the dialog before it called the presenter.
        progressDialog.cancel();

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Sets workflow
                Workflow workflow = new Workflow(true, true, true,true, false, false);
                // Same workflow flags as in getConfig.
                Session.get().setWorkflow(workflow);

                Session.get().setShowTorch(true);
                Session.get().setUploadAndCheck(configSdk.isUpload_check());

                Session.get().setShowDniFrontStepDuration(0);
                Session.get().setShowDniFrontSuccessStepDuration(0);
                Session.get().setShowDniBackStepDuration(0);
                Session.get().setShowDniBackSuccessStepDuration(0);
                // Uses the configSdk built by getConfig earlier in the same startNew call.
                Session.get().setVideoTimeoutDuration((int) configSdk.getVideoDuration());

                // Sets BAM
                String user_uid = Session.get().getSaasIdentification().getUserId();
                EnvConfig.getInstance().setBamUID(user_uid);
                EnvConfig.getInstance().setBamEnabled(false);
                EnvConfig.getInstance().setBamClientId("selae");

                // As in start, the result callback is registered before the activity starts.
                cordova.setActivityResultCallback(StartSdkDob.this);
                Intent intent = new Intent(cordova.getActivity(), ObActivity.class);
                cordova.getActivity().startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Passes the presenter's message through as the JavaScript error, then hides the dialog.
     */
    @Override
    public void onNewTransactionError(String message) {
        callbackContext.error(message);
        progressDialog.cancel();
    }

    /**
     * This method and resetProgress have empty bodies, so progress text from the presenter is not
     * shown.
     */
    @Override
    public void setProgressMessage(String message) {

    }

    @Override
    public void resetProgress() {

    }

    /**
     * Logs a fixed debug line; the percentage is not passed on.
     */
    @Override
    public void updateProgress(int porcentaje) {
        Log.d("prueba", "updateProgress");
    }

    /**
     * Sends success on the stored context, which answers the most recent execute call.
     */
    @Override
    public void onNewDeviceFinish() {
        Log.d("prueba", "preuba");
        callbackContext.success();
    }

    /**
     * Logs only; no error reply is sent to JavaScript.
     */
    @Override
    public void onNewDeviceError(String message) {
        Log.d("prueba", "onNewDeviceError");
    }

    /**
     * The results, results-error and upload callbacks have empty bodies here.
     */
    @Override
    public void onResults(ResultsResponse resultsResponse) {

    }

    @Override
    public void onResultsError(String message, int code) {

    }

    @Override
    public void onUploadError(int retries, String message) {

    }

    @Override
    public void onUploadFinish() {

    }

    /**
     * Restores the callback context when Cordova recreates the plugin to deliver an activity result.
     *
     */
    @Override
    public void onRestoreStateForActivityResult (Bundle state, CallbackContext callbackContext)
    {
        // A recreated plugin instance starts with a null callbackContext, so without this
        // assignment onActivityResult would have no context to reply on.
        this.callbackContext = callbackContext;
    }

    //---------------- TEXTS ------------------------//

    public void setTexts(final JSONObject texts) {
        // Each section is looked up and applied in its own try, so a missing or malformed section
        // skips only that section. Sections run in the order below. When two sections write the
        // same string id, the later one wins.
        // A new ObStrings is built on every setTexts call. The section setters use this
        // field, so they must run after it.
        obStrings = new ObStrings(cordova.getActivity());

        //initial
        try {
            // getJSONObject throws when a section is absent. For example, a texts object holding
            // only textsHelp skips the eight earlier sections and applies just the help strings.
            JSONObject textsStepInitial = texts.getJSONObject("textsStepInitial");
            setTextsStepInitial(textsStepInitial);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //info
        try {
            JSONObject textsStepInfo = texts.getJSONObject("textsStepInfo");
            setTextsStepInfo(textsStepInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //front
        try {
            JSONObject textsCaptureCardFront = texts.getJSONObject("textsCaptureCardFront");
            setTextsCaptureCardFront(textsCaptureCardFront);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //back
        try {
            JSONObject textsCaptureCardBack = texts.getJSONObject("textsCaptureCardBack");
            setTextsCaptureCardBack(textsCaptureCardBack);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //middle
        try {
            JSONObject textsMiddleVideo = texts.getJSONObject("textsMiddleVideo");
            setTextsMiddleVideo(textsMiddleVideo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //video
        try {
            JSONObject textsVideoCall = texts.getJSONObject("textsVideoCall");
            setTextsVideoCall(textsVideoCall);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //end
        try {
            JSONObject textsStepEnd = texts.getJSONObject("textsStepEnd");
            setTextsStepEnd(textsStepEnd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Error
        try {
            JSONObject textsError = texts.getJSONObject("textsError");
            setTextsError(textsError);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Ayuda
        try {
            JSONObject textsHelp = texts.getJSONObject("textsHelp");
            setTextsHelp(textsHelp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the initial-step keys to SDK string ids. Any unrecognised key is passed through
     * unchanged as the id. One failing key stops the rest of the section, because the try wraps
     * the whole loop. setTextsStepEnd runs later and overrides zenmeto_id_front, zenmeto_id_back and
     * zenmeto_step_your_face.
     */
    private void setTextsStepInitial(JSONObject textsStepInitial) {
        // Worked example: {"step_initial_face":"Face","promo":"Hi"} writes "Face" under the
        // face-step id and "Hi" under an id named promo.
        Iterator myVeryOwnIterator = textsStepInitial.keys();

        try {
            while(myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();

                switch (key){
                    case "step_initial_info":
                        obStrings.setText("zenmeto_identification_start_instructions", textsStepInitial.getString(key));
                        break;
                    case "agreement_button_text":
                        obStrings.setText("zenmeto_onboarding_intro", textsStepInitial.getString(key));
                        break;
                    case "step_initial_obverse":
                        obStrings.setText("zenmeto_id_front", textsStepInitial.getString(key));
                        break;
                    case "step_initial_reverse":
                        obStrings.setText("zenmeto_id_back", textsStepInitial.getString(key));
                        break;
                    case "step_initial_face":
                        obStrings.setText("zenmeto_step_your_face", textsStepInitial.getString(key));
                        break;
                    case "start_button":
                        // Reads by the literal "start_button", which is the same string as key in
                        // this case.
                        obStrings.setText("zenmeto_start", textsStepInitial.getString("start_button"));
                        break;
                    default:
                        obStrings.setText(key, textsStepInitial.getString(key));
                        break;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Three keys are renamed to SDK ids and any other key is written under its own name. For
     * {"step_info_card":"Scan"}, only the front-scan id changes.
     */
    private void setTextsStepInfo(JSONObject textsStepInfo) {
        Iterator myVeryOwnIterator = textsStepInfo.keys();

        try {
            while(myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();

                switch (key){
                    case "step_info_title_card":
                        obStrings.setText("zenmeto_identification_document_front_instructions", textsStepInfo.getString(key));
                        break;
                    case "step_info_card":
                        obStrings.setText("zenmeto_init_scan_front", textsStepInfo.getString(key));
                        break;
                    case "info_continue_button":
                        obStrings.setText("zenmeto_start_capture_front", textsStepInfo.getString("info_continue_button"));
                        break;
                    default:
                        obStrings.setText(key, textsStepInfo.getString(key));
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * info_card_front fills two ids. The back-capture section runs later and writes both of them
     * again, along with zenmeto_sending_files and zenmeto_perfect.
     */
    private void setTextsCaptureCardFront(JSONObject textsCaptureCardFront) {
        // Keys are matched exactly as spelled. info_card_upload also appears in the back section,
        // and the back value replaces the one written here.
        Iterator myVeryOwnIterator = textsCaptureCardFront.keys();

        try {
            while(myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();

                switch (key){
                    case "step_card_title_front":
                        obStrings.setText("zenmeto_bartitle_capturefront", textsCaptureCardFront.getString(key));
                        break;
                    case "info_card_front":
                        // One value is written to two ids, so both show the same text unless a
                        // later section writes one of them.
                        obStrings.setText("zenmeto_configuring_scanner", textsCaptureCardFront.getString(key));
                        obStrings.setText("zenmeto_put_doc_plain_surface", textsCaptureCardFront.getString(key));
                        break;
                    case "info_card_upload":
                        obStrings.setText("zenmeto_sending_files", textsCaptureCardFront.getString(key));
                        break;
                    case "status_scanning_doc_front":
                        obStrings.setText("zenmeto_hold_front_inside_guide", textsCaptureCardFront.getString(key));
                        break;
                    case "status_card_front_finished":
                        obStrings.setText("zenmeto_perfect", textsCaptureCardFront.getString(key));
                        break;
                    // This key already equals its target id, so the case gives the same result as
                    // default.
                    case "zenmeto_processing_image":
                        obStrings.setText("zenmeto_processing_image", textsCaptureCardFront.getString(key));
                        break;
                    default:
                        obStrings.setText(key, textsCaptureCardFront.getString(key));
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs after the front section, so its values for the shared ids override the front ones.
     * textsError later overrides zenmeto_put_doc_plain_surface again, and textsVideoCall does the
     * same for zenmeto_perfect.
     */
    private void setTextsCaptureCardBack(JSONObject textsCaptureCardBack) {
        // Unlike the front section, this one has no case for the processing-image key; that key
        // would still be written through default under its own name.
        Iterator myVeryOwnIterator = textsCaptureCardBack.keys();

        try {
            while(myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();

                switch (key){
                    case "step_card_title_reverse":
                        obStrings.setText("zenmeto_bartitle_captureback", textsCaptureCardBack.getString(key));
                        break;
                    case "info_card_reverse":
                        obStrings.setText("zenmeto_configuring_scanner", textsCaptureCardBack.getString(key));
                        obStrings.setText("zenmeto_put_doc_plain_surface", textsCaptureCardBack.getString(key));
                        break;
                    case "info_card_upload":
                        obStrings.setText("zenmeto_sending_files", textsCaptureCardBack.getString(key));
                        break;
                    case "status_scanning_doc_back":
                        obStrings.setText("zenmeto_hold_back_inside_guide", textsCaptureCardBack.getString(key));
                        break;
                    case "status_card_back_finished":
                        obStrings.setText("zenmeto_perfect", textsCaptureCardBack.getString(key));
                        break;
                    default:
                        obStrings.setText(key, textsCaptureCardBack.getString(key));
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Three keys are renamed and any other key passes through. For example, a section sent as
     * {"middle_button":"Open"} sets only the open-camera id.
     */
    private void setTextsMiddleVideo(JSONObject textsMiddleVideo) {
        Iterator myVeryOwnIterator = textsMiddleVideo.keys();

        try {
            while(myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();

                switch (key){
                    case "step_middle_info":
                        obStrings.setText("zenmeto_identification_facial_instructions", textsMiddleVideo.getString(key));
                        break;
                    case "agreement_button_text_video":
                        obStrings.setText("zenmeto_init_facial_video_scan", textsMiddleVideo.getString(key));
                        break;
                    case "middle_button":
                        // The literal is the same string as key here.
                        obStrings.setText("zenmeto_open_camera", textsMiddleVideo.getString("middle_button"));
                        break;

                    default:
                        obStrings.setText(key, textsMiddleVideo.getString(key));
                        break;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames nine keys, two of which share a target id as noted below; any other key is stored
     * under its own name.
     */
    private void setTextsVideoCall(JSONObject textsVideoCall) {
        Iterator myVeryOwnIterator = textsVideoCall.keys();

        try {
            while(myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();

                switch (key){
                    case "step_video_title":
                        obStrings.setText("zenmeto_bartitle_facecapture", textsVideoCall.getString(key));
                        break;
                    case "info_face_detection_change":
                        obStrings.setText("zenmeto_sepblac_back", textsVideoCall.getString(key));
                        break;
                    case "info_face_turn_document":
                        obStrings.setText("zenmeto_show_document_reverse", textsVideoCall.getString(key));
                        break;
                    case "info_face_turn_document_anverse":
                        obStrings.setText("zenmeto_show_document_obverse", textsVideoCall.getString(key));
                        break;
                    case "info_badwidth":
                        obStrings.setText("zenmeto_low_bps_alert", textsVideoCall.getString(key));
                        break;
                    // status_recording and info_face both write zenmeto_facial_scan_instructions.
                    // Whichever key the iterator yields later wins.
                    case "status_recording":
                        obStrings.setText("zenmeto_facial_scan_instructions", textsVideoCall.getString(key));
                        break;
                    case "info_face":
                        obStrings.setText("zenmeto_facial_scan_instructions", textsVideoCall.getString(key));
                        break;
                    case "status_no_detection":
                        obStrings.setText("zenmeto_error_no_detect_anything", textsVideoCall.getString(key));
                        break;
                    case "status_success":
                        // This is the last section to set zenmeto_perfect, so its value is the one
                        // kept.
                        obStrings.setText("zenmeto_perfect", textsVideoCall.getString(key));
                        break;
                    default:
                        obStrings.setText(key, textsVideoCall.getString(key));
                        break;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after setTextsStepInitial, so its values for zenmeto_id_front, zenmeto_id_back and
     * zenmeto_step_your_face override the initial-step ones.
     */
    private void setTextsStepEnd(JSONObject textsStepEnd) {
        // Worked example: {"end_button":"OK","extra":"x"} writes "OK" to the continue id and "x"
        // to an id named extra.
        Iterator myVeryOwnIterator = textsStepEnd.keys();

        try {
            while(myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();

                switch (key){
                    case "agreement_final_text":
                        obStrings.setText("zenmeto_onboarding_finish", textsStepEnd.getString(key));
                        break;
                    case "step_final_info":
                        obStrings.setText("zenmeto_identification_end_instructions", textsStepEnd.getString(key));
                        break;
                    case "step_final_obverse":
                        obStrings.setText("zenmeto_id_front", textsStepEnd.getString(key));
                        break;
                    case "step_final_reverse":
                        obStrings.setText("zenmeto_id_back", textsStepEnd.getString(key));
                        break;
                    case "step_final_face":
                        obStrings.setText("zenmeto_step_your_face", textsStepEnd.getString(key));
                        break;
                    case "step_final_finish":
                        obStrings.setText("zenmeto_onboarding_finish_title", textsStepEnd.getString(key));
                        break;
                    case "end_button":
                        obStrings.setText("zenmeto_continue", textsStepEnd.getString(key));
                        break;
                    default:
                        obStrings.setText(key, textsStepEnd.getString(key));
                        break;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Most cases map a key to an identical id, which default would also do. The keys that are
     * actually renamed are error_button, error_button_go_init, error_title and the three error
     * description keys.
     */
    private void setTextsError(JSONObject textsError) {
        Iterator myVeryOwnIterator = textsError.keys();

        try {
            while(myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();

                switch (key){
                    case "zenmeto_match_image_in_guide":
                        obStrings.setText("zenmeto_match_image_in_guide", textsError.getString(key));
                        break;
                    case "error_button":
                        obStrings.setText("zenmeto_retry", textsError.getString(key));
                        break;
                    case "error_button_go_init":
                        obStrings.setText("zenmeto_go_init", textsError.getString(key));
                        break;
                    // The title text fills both the identification-error id and the flow-error id.
                    case "error_title":
                        obStrings.setText("zenmeto_error_identification", textsError.getString(key));
                        obStrings.setText("zenmeto_flow_error", textsError.getString(key));
                        break;
                    case "error_fatal_error_description":
                        obStrings.setText("zenmeto_we_could_not_continue_due_error", textsError.getString(key));
                        break;
                    case "error_fatal_error_subdescription":
                        obStrings.setText("zenmeto_contact_phone_to_help", textsError.getString(key));
                        break;
                    case "error_network_description":
                        obStrings.setText("zenmeto_conn_interrupted_while_sending", textsError.getString(key));
                        break;
                    case "help_phone":
                        obStrings.setText("help_phone", textsError.getString(key));
                        break;
                    case "zenmeto_scan_something_wrong":
                        obStrings.setText("zenmeto_scan_something_wrong", textsError.getString(key));
                        break;
                    case "zenmeto_try_following":
                        obStrings.setText("zenmeto_try_following", textsError.getString(key));
                        break;
                    case "zenmeto_put_doc_plain_surface":
                        obStrings.setText("zenmeto_put_doc_plain_surface", textsError.getString(key));
                        break;
                    case "zenmeto_check_luminance":
                        obStrings.setText("zenmeto_check_luminance", textsError.getString(key));
                        break;
                    case "zenmeto_not_spots_or_darks":
                        obStrings.setText("zenmeto_not_spots_or_darks", textsError.getString(key));
                        break;
                    case "zenmeto_doc_scan_interrupted":
                        obStrings.setText("zenmeto_doc_scan_interrupted", textsError.getString(key));
                        break;
                    case "zenmeto_reinit_doc_scan":
                        obStrings.setText("zenmeto_reinit_doc_scan", textsError.getString(key));
                        break;
                    case "zenmeto_facial_scan_interrupted":
                        obStrings.setText("zenmeto_facial_scan_interrupted", textsError.getString(key));
                        break;
                    case "zenmeto_reinit_facial_scan":
                        obStrings.setText("zenmeto_reinit_facial_scan", textsError.getString(key));
                        break;
                    case "zenmeto_push_open_cam_to_resume_scan":
                        obStrings.setText("zenmeto_push_open_cam_to_resume_scan", textsError.getString(key));
                        break;
                    case "zenmeto_some_went_wrong_while_facial_scan":
                        obStrings.setText("zenmeto_some_went_wrong_while_facial_scan", textsError.getString(key));
                        break;
                    case "zenmeto_place_yourself_lighty":
                        obStrings.setText("zenmeto_place_yourself_lighty", textsError.getString(key));
                        break;
                    case "zenmeto_place_face_inside_guide":
                        obStrings.setText("zenmeto_place_face_inside_guide", textsError.getString(key));
                        break;
                    case "zenmeto_look_front_cam":
                        obStrings.setText("zenmeto_look_front_cam", textsError.getString(key));
                        break;
                    case "zenmeto_could_not_rec_video_contact_phone":
                        obStrings.setText("zenmeto_could_not_rec_video_contact_phone", textsError.getString(key));
                        break;
                    case "zenmeto_video_streaming_low_bps":
                        obStrings.setText("zenmeto_video_streaming_low_bps", textsError.getString(key));
                        break;
                    case "zenmeto_check_your_mobile_conn":
                        obStrings.setText("zenmeto_check_your_mobile_conn", textsError.getString(key));
                        break;
                    case "zenmeto_place_yourself_coverage_site":
                        obStrings.setText("zenmeto_place_yourself_coverage_site", textsError.getString(key));
                        break;
                    case "zenmeto_avoid_low_coverage_sites":
                        obStrings.setText("zenmeto_avoid_low_coverage_sites", textsError.getString(key));
                        break;
                    case "zenmeto_could_not_send_evidences":
                        obStrings.setText("zenmeto_could_not_send_evidences", textsError.getString(key));
                        break;
                    case "zenmeto_net_problem":
                        obStrings.setText("zenmeto_net_problem", textsError.getString(key));
                        break;
                    case "zenmeto_push_init_to_repeat":
                        obStrings.setText("zenmeto_push_init_to_repeat", textsError.getString(key));
                        break;
                    case "zenmeto_have_good_coverage":
                        obStrings.setText("zenmeto_have_good_coverage", textsError.getString(key));
                        break;
                    case "zenmeto_have_internet":
                        obStrings.setText("zenmeto_have_internet", textsError.getString(key));
                        break;
                    case "zenmeto_error_server_connection":
                        obStrings.setText("zenmeto_error_server_connection", textsError.getString(key));
                        break;
                    case "zenmeto_info_lost_net":
                        obStrings.setText("zenmeto_info_lost_net", textsError.getString(key));
                        break;
                    case "zenmeto_error_server_try_again":
                        obStrings.setText("zenmeto_error_server_try_again", textsError.getString(key));
                        break;
                    case "zenmeto_error_streaming_server_interrupted":
                        obStrings.setText("zenmeto_error_streaming_server_interrupted", textsError.getString(key));
                        break;
                    case "zenmeto_check_error":
                        obStrings.setText("zenmeto_check_error", textsError.getString(key));
                        break;
                    case "zenmeto_bad_quality_image_check":
                        obStrings.setText("zenmeto_bad_quality_image_check", textsError.getString(key));
                        break;
                    case "zenmeto_invalid_document_type":
                        obStrings.setText("zenmeto_invalid_document_type", textsError.getString(key));
                        break;
                    case "zenmeto_expired_document":
                        obStrings.setText("zenmeto_expired_document", textsError.getString(key));
                        break;
                    case "zenmeto_no_coincidence_back_front":
                        obStrings.setText("zenmeto_no_coincidence_back_front", textsError.getString(key));
                        break;
                    case "zenmeto_could_not_init_workflow_in_device":
                        obStrings.setText("zenmeto_could_not_init_workflow_in_device", textsError.getString(key));
                        break;
                    case "zenmeto_close_process_and_retry":
                        obStrings.setText("zenmeto_close_process_and_retry", textsError.getString(key));
                        break;
                    case "zenmeto_push_to_close_process":
                        obStrings.setText("zenmeto_push_to_close_process", textsError.getString(key));
                        break;
                    case "zenmeto_camera_reject_tip_1":
                        obStrings.setText("zenmeto_camera_reject_tip_1", textsError.getString(key));
                        break;
                    case "zenmeto_camera_reject_tip_2":
                        obStrings.setText("zenmeto_camera_reject_tip_2", textsError.getString(key));
                        break;
                    case "zenmeto_camera_reject_tip_3":
                        obStrings.setText("zenmeto_camera_reject_tip_3", textsError.getString(key));
                        break;
                    case "zenmeto_audio_reject_tip_1":
                        obStrings.setText("zenmeto_audio_reject_tip_1", textsError.getString(key));
                        break;
                    case "zenmeto_audio_reject_tip_2":
                        obStrings.setText("zenmeto_audio_reject_tip_2", textsError.getString(key));
                        break;
                    case "zenmeto_audio_reject_tip_3":
                        obStrings.setText("zenmeto_audio_reject_tip_3", textsError.getString(key));
                        break;
                    default:
                        obStrings.setText(key, textsError.getString(key));
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs last, so its values for zenmeto_match_image_in_guide, zenmeto_place_yourself_lighty,
     * zenmeto_place_face_inside_guide and zenmeto_look_front_cam override those from textsError.
     */
    private void setTextsHelp(JSONObject textsHelp) {
        // Eleven keys are renamed to help-screen ids. step_help_text1_card and
        // step_help_text2_card target ids that differ from the plain-surface and spots ids written
        // by textsError, so those two error texts are not replaced here.
        Iterator myVeryOwnIterator = textsHelp.keys();

        try {
            while(myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();

                switch (key){
                    case "step_help_text1_card":
                        obStrings.setText("zenmeto_place_doc_id_plain_surface", textsHelp.getString(key));
                        break;
                    case "step_help_text2_card":
                        obStrings.setText("zenmeto_doc_has_not_spots", textsHelp.getString(key));
                        break;
                    case "step_help_text3_card":
                        obStrings.setText("zenmeto_match_image_in_guide", textsHelp.getString(key));
                        break;
                    case "step_help_text4_card":
                        obStrings.setText("zenmeto_capture_doc_trigger_auto", textsHelp.getString(key));
                        break;
                    case "step_help_text1_face":
                        obStrings.setText("zenmeto_place_yourself_lighty", textsHelp.getString(key));
                        break;
                    case "step_help_text2_face":
                        obStrings.setText("zenmeto_place_face_inside_guide", textsHelp.getString(key));
                        break;
                    case "step_help_text3_face":
                        obStrings.setText("zenmeto_look_front_cam", textsHelp.getString(key));
                        break;
                    case "step_help_text4_face":
                        obStrings.setText("zenmeto_remember_show_doc_sides", textsHelp.getString(key));
                        break;
                    case "step_help_text5_face":
                        obStrings.setText("zenmeto_facial_only_one_person", textsHelp.getString(key));
                        break;
                    case "help_button":
                        obStrings.setText("zenmeto_close", textsHelp.getString(key));
                        break;
                    case "step_help_title":
                        obStrings.setText("zenmeto_help_title", textsHelp.getString(key));
                        break;
                    default:
                        obStrings.setText(key, textsHelp.getString(key));
                        break;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
