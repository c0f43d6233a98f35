/*
 * Runs the plugin's start and startNew actions through the screens they open and checks the reply
 * the plugin sends to JS. Each test builds its config with args(), lets JavaPlugin launch the
 * host, and then either trims the session's steps with steps() or replaces the workflow. It then
 * walks the screens that welcome starts. failCapture simulates a failing capture step by answering
 * welcome's pending CardIOActivity with an error code. The server's bearer, logs and BAM events
 * are changed or read directly.
 */
package com.zenmeto.dob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmeto.R;
import com.zenmeto.sdk.activities.FinishOBActivity;
import com.zenmeto.doblogger.library.entities.LogType;
import com.zenmeto.sdk.activities.InstructionsActivity;
import com.zenmeto.sdk.activities.ManualActivity;
import com.zenmeto.sdk.activities.ObErrorActivity;
import com.zenmeto.sdk.activities.SelectActivity;
import com.zenmeto.sdk.activities.StartActivity;
import com.zenmeto.sdk.cardio.CardIOActivity;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.model.Step;
import com.zenmeto.sdk.model.Workflow;
import com.zenmeto.sdk.utils.EnvConfig;
import com.zenmeto.sdk.utils.ObStrings;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * The Java plugin's jobs, run from its start in the Cordova host with the backend stand-in. The capture
 * steps belong to the capture screens, so these runs keep the plugin's workflow (its flags, shown on the
 * welcome screen) and set its steps to the screens under test (Workflow.setSteps).
 */
@RunWith(RobolectricTestRunner.class)
public class StartSdkDobTest {

    private BackendServer server;

    /**
     * Builds a one-element JSON array: the config object, followed by extra spliced in as more
     * fields of the same object, so extra must be empty or begin with a comma. For example,
     * args(EXISTING) gives [{"config": {...}, "uid": "user-0001", "tokenDob": "dob-token-0001"}].
     * The selfie test patches the literal videoDuration text, so the spacing here matters.
     */
    static String args(String extra) {
        return "[{\"config\": {\"identifiers\": [\"ESP_ID\"], \"upload_check\": true, \"bearer\": \"test-bearer\","
                + " \"clean_view_stack\": true, \"environment\": \"PRE\", \"step_max_retries\": 3, \"step_max_timeout\": 30,"
                + " \"videoDuration\": 20, \"bam_enabled\": true, \"bam_uid\": \"bam-0001\","
                + " \"texts\": {\"textsStepInitial\": {\"start_button\": \"Comenzar\"}}}" + extra + "}]";
    }

    /**
     * Replaces the steps of the workflow already in the session, in the given order, each made by
     * Step.fromCode(code, true). It reads Session.get().getWorkflow(), so every call here comes
     * after the plugin has been started.
     */
    static void steps(int... codes) throws Exception {
        Step[] steps = new Step[codes.length];
        for (int i = 0; i < codes.length; i++) {
            steps[i] = Step.fromCode(codes[i], true);
        }
        Session.get().getWorkflow().setSteps(Arrays.asList(steps));
    }

    /**
     * Unlike the capture tests, no cameras are registered here; capture steps are answered through
     * failCapture from the recorded start.
     */
    @Before
    public void setUp() {
        server = BackendServer.start(443);
        server.reset();
        server.addTransaction("user-0001", "dob-token-0001");
        Session.get().reset();
    }

    private static final String EXISTING = ", \"uid\": \"user-0001\", \"tokenDob\": \"dob-token-0001\"";
    /**
     * Marker of a failed workflow in the plugin's reply; success replies carry S01
     * StartSdkDobJava.
     */
    private static final String FAILED = "F09 StartSdkDobJava";

    /**
     * Casts the view to TextView, so id must name a TextView on that screen.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The welcome screen of a run of the plugin's start, once its device is registered. */
    private StartActivity welcome(android.app.Activity workflow) {
        // The token must be both non-null and non-empty before the welcome screen is used.
        StartActivity welcome = JavaPlugin.next(workflow);
        JavaPlugin.waitFor(() -> Session.get().getSaasIdentification().getTokenAuth() != null
                && !Session.get().getSaasIdentification().getTokenAuth().isEmpty());
        return welcome;
    }

    /** The step a screen started for a result, as the capture screen's failure code comes back to it. */
    private static void failCapture(StartActivity welcome, int errorCode) {
        // getNextStartedActivityForResult consumes the recorded start, so each call answers
        // exactly one launch. The reply's scan_side_extra of 500 is what the retry test expects
        // back on the relaunched intent.
        JavaPlugin.waitFor(() -> shadowOf(welcome).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), capture.getComponent().getClassName());
        shadowOf(welcome).receiveResult(capture, errorCode, new Intent().putExtra("scan_side_extra", 500));
    }

    @Test
    public void startRunsWelcomeInstructionsAndFinishAndRepliesSuccess() throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", args(", \"uid\": \"user-0001\", \"tokenDob\": \"dob-token-0001\""));
        steps(Step.START_INSTRUCTIONS_CODE, Step.DOC_FRONT_INSTRUCTIONS_CODE, Step.FACIAL_INSTRUCTIONS_CODE,
                Step.FINISH_INSTRUCTIONS_CODE);
        ObActivity workflow = plugin.workflow();

        StartActivity welcome = welcome(workflow);
        assertEquals(server.transaction("user-0001").tokenAuth(), Session.get().getSaasIdentification().getTokenAuth());
        assertEquals(3, ((RecyclerView) welcome.findViewById(R.id.steps_guide)).getAdapter().getItemCount());
        // The label comes from texts.textsStepInitial.start_button in args() and is polled until
        // the strings resolve to it.
        JavaPlugin.waitFor(() -> "Comenzar".equals(new ObStrings(welcome).getText("zenmeto_start")));
        JavaPlugin.click(welcome, R.id.bt_open_camera);

        // Every later screen in this run is started by welcome, so next() is asked of welcome, not
        // of the previous screen.
        InstructionsActivity document = JavaPlugin.next(welcome);
        assertEquals(new ObStrings(document).getText("zenmeto_identification_document_front_instructions"),
                ((TextView) document.findViewById(R.id.tv_instructions_title)).getText().toString());
        JavaPlugin.click(document, R.id.bt_instructions_continue);

        InstructionsActivity facial = JavaPlugin.next(welcome);
        assertEquals(new ObStrings(facial).getText("zenmeto_identification_facial_instructions"),
                ((TextView) facial.findViewById(R.id.tv_instructions_title)).getText().toString());
        JavaPlugin.click(facial, R.id.bt_instructions_continue);

        FinishOBActivity finish = JavaPlugin.next(welcome);
        JavaPlugin.click(finish, R.id.bt_finish);
        // The host's result reaches Cordova only after the finish button, and the reply can be
        // read only after that.
        plugin.finish(workflow);
        String reply = plugin.reply();
        assertTrue(reply, reply.contains("S01 StartSdkDobJava"));
    }

    @Test
    public void startNewCreatesTheTransactionFirst() throws Exception {
        // without userData the call is refused before its progress dialog shows
        assertTrue(JavaPlugin.exec("startNew", args("")).reply().contains("Expected userData."));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        JavaPlugin plugin = JavaPlugin.exec("startNew", args(", \"userData\": {\"docID\": \"12345678Z\", \"name\": \"Ana\","
                + " \"lastName1\": \"Garcia\", \"lastName2\": \"Lopez\", \"mobilePhone\": \"600000000\","
                + " \"country\": \"ESP\", \"email\": \"ana@example.com\", \"application\": \"app\", \"clienteID\": \"client-1\"}"));
        // Once the host is launched, the new transaction's uid is in the session and its request
        // can be read from the server.
        plugin.awaitLaunch();
        String uid = Session.get().getSaasIdentification().getUserId();
        JSONObject request = server.transaction(uid).request();
        assertEquals("12345678Z", request.getString("docID"));
        assertEquals("client-1", request.getString("clienteID"));
        assertEquals(server.transaction(uid).tokenDob(), Session.get().getSaasIdentification().getTokenDob());
        steps(Step.START_INSTRUCTIONS_CODE, Step.FINISH_INSTRUCTIONS_CODE);
        ObActivity workflow = plugin.workflow();

        StartActivity welcome = welcome(workflow);
        assertNotNull(server.transaction(uid).tokenAuth());
        JavaPlugin.click(welcome, R.id.bt_open_camera);
        // With only start and finish steps, the camera button leads directly to the finish screen.
        JavaPlugin.click(JavaPlugin.next(welcome), R.id.bt_finish);
        plugin.finish(workflow);
        assertTrue(plugin.reply().contains("S01 StartSdkDobJava"));
    }

    @Test
    public void documentChoiceLeadsToManualEntryThenItsNextStep() throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", args(EXISTING));
        // passport, manual and NFC: the workflow opens with the choice
        Session.get().setWorkflow(new Workflow(true, false, false, false, true, true, true));
        ObActivity workflow = plugin.workflow();

        SelectActivity select = JavaPlugin.next(workflow);
        // With these flags, document capture is hidden and manual entry is offered.
        assertEquals(View.INVISIBLE, select.findViewById(R.id.bt_document).getVisibility());
        assertEquals(View.VISIBLE, select.findViewById(R.id.bt_manual).getVisibility());
        JavaPlugin.click(select, R.id.bt_manual);
        // The steps are read after the click, proving that the choice rewrote them.
        List<Integer> codes = new ArrayList<>();
        for (Step step : Session.get().getWorkflow().getSteps()) {
            codes.add(step.getCode());
        }
        assertEquals(Arrays.asList(Step.START_INSTRUCTIONS_CODE, Step.MANUAL_DATA_CODE, Step.NFC_CODE,
                Step.FINISH_INSTRUCTIONS_CODE), codes);

        // Here the welcome screen is started from the choice screen, not from the host.
        StartActivity welcome = welcome(select);
        JavaPlugin.click(welcome, R.id.bt_open_camera);
        ManualActivity manual = JavaPlugin.next(welcome);
        assertEquals(new ObStrings(manual).getText("zenmeto_manual_data_title"), text(manual, R.id.tv_title_step));
        ((EditText) manual.findViewById(R.id.et_document_number)).setText(" 12345678Z ");
        JavaPlugin.click(manual, R.id.bt_continue);

        // the next step, NFC, is one this SDK does not handle: the workflow ends with an error
        plugin.finish(workflow);
        assertTrue(plugin.reply().contains(FAILED));
    }

    @Test
    public void errorScreenRetryRunsTheFailedStepAgain() throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", args(EXISTING));
        steps(Step.START_INSTRUCTIONS_CODE, Step.DOC_FRONT_CODE, Step.FINISH_INSTRUCTIONS_CODE);
        StartActivity welcome = welcome(plugin.workflow());
        JavaPlugin.click(welcome, R.id.bt_open_camera);
        // Answers the capture with code 10001, after which welcome starts ObErrorActivity.
        failCapture(welcome, 10001);

        ObErrorActivity error = JavaPlugin.next(welcome);
        assertEquals(new ObStrings(error).getText("zenmeto_retry"), text(error, R.id.bt_action));
        JavaPlugin.click(error, R.id.bt_action);
        // Clicking retry finishes the error screen; routing its result to welcome makes welcome
        // start the capture again.
        JavaPlugin.returnResult(welcome, error);

        // The relaunch must target the same capture screen and carry the side 500 that came back
        // with the failure.
        Intent again = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(500, again.getIntExtra("scan_side_extra", 0));
    }

    @Test
    public void errorScreenGoHomeEndsTheWorkflowWithAnError() throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", args(EXISTING));
        steps(Step.START_INSTRUCTIONS_CODE, Step.DOC_FRONT_CODE, Step.FINISH_INSTRUCTIONS_CODE);
        ObActivity workflow = plugin.workflow();
        StartActivity welcome = welcome(workflow);
        JavaPlugin.click(welcome, R.id.bt_open_camera);
        // each failure up to the step's retries offers a retry; the next one only the way home
        for (int attempt = 1; attempt <= EnvConfig.getInstance().getStepMaxRetries(); attempt++) {
            failCapture(welcome, 10001);
            ObErrorActivity error = JavaPlugin.next(welcome);
            JavaPlugin.click(error, R.id.bt_action);
            JavaPlugin.returnResult(welcome, error);
        }
        // If getStepMaxRetries() returns 3, the loop ran three failures with retries, and this
        // fourth failure gets the go-home screen.
        failCapture(welcome, 10001);

        ObErrorActivity home = JavaPlugin.next(welcome);
        assertEquals(new ObStrings(home).getText("zenmeto_go_init"), text(home, R.id.bt_action));
        JavaPlugin.click(home, R.id.bt_action);
        // Going home ends the whole workflow, so the reply is a failure.
        plugin.finish(workflow);
        assertTrue(plugin.reply().contains(FAILED));
    }

    @Test
    public void backPressCancelsTheProcess() throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", args(EXISTING));
        steps(Step.START_INSTRUCTIONS_CODE, Step.FINISH_INSTRUCTIONS_CODE);
        ObActivity workflow = plugin.workflow();
        StartActivity welcome = welcome(workflow);
        // The back press waits until the server holds the auth token, so registration is complete
        // first.
        JavaPlugin.waitFor(() -> server.transaction("user-0001").tokenAuth() != null);

        welcome.onBackPressed();
        JavaPlugin.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog cancels the run, so the reply carries the failure marker.
        plugin.finish(workflow);
        assertTrue(plugin.reply().contains(FAILED));
    }

    @Test
    public void failingDeviceRegistrationShowsItsErrorAndRetries() throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", args(EXISTING));
        steps(Step.START_INSTRUCTIONS_CODE, Step.FINISH_INSTRUCTIONS_CODE);
        // The server now expects a bearer other than the test-bearer that args() sends, so
        // registration fails. Welcome then shows the retry label and a connection-failure
        // snackbar.
        server.bearer = "another-bearer";
        StartActivity welcome;
        try {
            welcome = JavaPlugin.next(plugin.workflow());
            ObStrings strings = new ObStrings(welcome);
            JavaPlugin.waitFor(() -> strings.getText("zenmeto_retry").equals(text(welcome, R.id.bt_open_camera)));
            assertEquals(strings.getText("zenmeto_upload_conn_failed"), text(welcome, R.id.text_snackbar));
        } finally {
            server.bearer = "test-bearer";
        }
        // Retrying with the matching bearer registers the device, and the button label returns to
        // the start text.
        JavaPlugin.click(welcome, R.id.bt_open_camera);
        JavaPlugin.waitFor(() -> server.transaction("user-0001").tokenAuth() != null);
        JavaPlugin.waitFor(() -> new ObStrings(welcome).getText("zenmeto_start").equals(text(welcome, R.id.bt_open_camera)));
    }

    @Test
    public void logsAndBamEventsReachTheStandIn() throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", args(EXISTING));
        steps(Step.START_INSTRUCTIONS_CODE, Step.FINISH_INSTRUCTIONS_CODE);
        // Logging is switched on for DEBUG entries only, before the welcome screen opens.
        EnvConfig.getInstance().logEnable(true);
        EnvConfig.getInstance().setTypesToSend(new ArrayList<>(Arrays.asList(LogType.DEBUG)));
        StartActivity welcome = welcome(plugin.workflow());
        JavaPlugin.waitFor(() -> server.transaction("user-0001").tokenAuth() != null);

        // The screen's back button opens the dialog, and here its negative button answers it.
        JavaPlugin.click(welcome, R.id.back_button);
        JavaPlugin.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Each wait polls the server: first for the onBackPressed() log line, then for the screen
        // event carrying bam-0001 from bam_uid in args(), then for the dialog button's event.
        JavaPlugin.waitFor(() -> server.transaction("user-0001").logs().stream()
                .anyMatch(line -> line.optString("message").equals("onBackPressed()")));
        JavaPlugin.waitFor(() -> server.bamEvents().stream().anyMatch(event -> "bam-0001".equals(event.optString("uid"))
                && "INICIO_VISUALIZACION_PANTALLA".equals(event.optString("type"))
                && "INSTRUCCIONES_INICIALES".equals(event.optString("value"))));
        JavaPlugin.waitFor(() -> server.bamEvents().stream()
                .anyMatch(event -> "BOTON ATRAS DIALOGO CANCELAR".equals(event.optString("value"))));
    }
}
