/*
 * Tests the ID card capture screen both inside the plugin's start flow and launched on its own.
 * Flow tests start the plugin with an existing user and token and go from welcome through
 * instructions to the front capture. They feed preview frames through JavaPlugin, then check each
 * screen's result code, the next screen launched from the welcome, and the evidence types the
 * server stored. The Session and the camera's parameters persist across tests, so the Session is
 * reset before each test and a test that changes the camera restores it.
 */
package com.zenmeto.dob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.zenmeto.R;
import com.zenmeto.sdk.activities.InstructionsActivity;
import com.zenmeto.sdk.activities.ObErrorActivity;
import com.zenmeto.sdk.activities.StartActivity;
import com.zenmeto.sdk.cardio.CardIOActivity;
import com.zenmeto.sdk.cardio.DocumentCameraScanner;
import com.zenmeto.sdk.cardio.DocumentScanBuilder;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.backend.BackendServer;

/**
 * ID card capture (CardIOActivity) in the Java plugin's own workflow (documents front then back, then
 * the video selfie), from the plugin's start in the Cordova host, with the backend stand-in; the
 * camera's preview frames show a card in the guide or an empty table.
 */
@RunWith(RobolectricTestRunner.class)
public class CardCaptureTest {

    /**
     * Appended to the plugin arguments so the start refers to the transaction seeded in setUp.
     */
    private static final String EXISTING = ", \"uid\": \"user-0001\", \"tokenDob\": \"dob-token-0001\"";

    private BackendServer server;

    @Before
    public void setUp() {
        server = BackendServer.start(443);
        server.reset();
        server.addTransaction("user-0001", "dob-token-0001");
        // Session is process-wide; without a reset, tokens and scans from an earlier test would
        // carry over.
        Session.get().reset();
        JavaPlugin.camera();
    }

    /** The plugin's start up to its first capture screen, the card's front. */
    private static StartActivity toFrontCapture(JavaPlugin plugin) {
        StartActivity welcome = JavaPlugin.next(plugin.workflow());
        // Waits for the device registration to store the auth token that uploads from the capture
        // screens need.
        JavaPlugin.waitFor(() -> Session.get().getSaasIdentification().getTokenAuth() != null);
        JavaPlugin.click(welcome, R.id.bt_open_camera);
        InstructionsActivity instructions = JavaPlugin.next(welcome);
        JavaPlugin.click(instructions, R.id.bt_instructions_continue);
        // The welcome is returned because every later screen of the workflow is launched from it.
        return welcome;
    }

    /** Shows the card in the guide until the screen captures it and ends. */
    private static void showCard(CardIOActivity capture) {
        DocumentCameraScanner scanner = JavaPlugin.scanner(capture);
        for (int i = 0; i < 3; i++) {
            // Three whole, in-focus frames in a row are what capture needs, as the three-frames
            // test shows.
            JavaPlugin.preview(capture, JavaPlugin.frame(scanner.mPreviewWidth, scanner.mPreviewHeight, true, true));
        }
        JavaPlugin.waitFor(capture::isFinishing);
    }

    @Test
    public void frontThenBackAreCapturedUploadedAndTheWorkflowMovesOn() throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", StartSdkDobTest.args(EXISTING));
        StartActivity welcome = toFrontCapture(plugin);

        CardIOActivity front = JavaPlugin.next(welcome);
        showCard(front);
        // 500 is the front side, the same value passed as scan_side_extra for a front capture; 600
        // is the back.
        assertEquals(500, shadowOf(front).getResultCode());
        JavaPlugin.returnResult(welcome, front);

        CardIOActivity back = JavaPlugin.next(welcome);
        assertEquals(600, back.getIntent().getIntExtra("scan_side_extra", 0));
        showCard(back);
        assertEquals(600, shadowOf(back).getResultCode());
        JavaPlugin.returnResult(welcome, back);

        InstructionsActivity facial = JavaPlugin.next(welcome);
        // STEP_CODE 1 marks the facial step that follows the two document sides.
        assertEquals(1, facial.getIntent().getIntExtra("STEP_CODE", 0));
        // Evidence is stored in capture order, front before reverse.
        assertEquals(Arrays.asList("img_doc_front", "img_doc_reverse"), server.transaction("user-0001").evidenceTypes());
        assertNotNull(Session.get().getScanFront());
        assertNotNull(Session.get().getScanBack());
    }

    /** Gives the camera only this preview size (its parameters outlive the test); returns the former ones. */
    private static String previewSizes(String sizes) {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Flattened so that the calling test's finally block can restore every parameter with
        // unflatten.
        String former = parameters.flatten();
        parameters.set("preview-size-values", sizes);
        camera.setParameters(parameters);
        camera.release();
        return former;
    }

    @Test
    public void aRefusedDocumentGivesTheErrorScreenWithRetry() throws Exception {
        // a camera whose preview is too small for the backend's check
        String former = previewSizes("176x144");
        try {
            JavaPlugin plugin = JavaPlugin.exec("start", StartSdkDobTest.args(EXISTING));
            StartActivity welcome = toFrontCapture(plugin);

            CardIOActivity front = JavaPlugin.next(welcome);
            showCard(front);
            // 10012 is the result for a document the backend refused; no evidence is stored for
            // it.
            assertEquals(10012, shadowOf(front).getResultCode());
            JavaPlugin.returnResult(welcome, front);

            ObErrorActivity error = JavaPlugin.next(welcome);
            // The error screen's action retries, which reopens the front capture.
            JavaPlugin.click(error, R.id.bt_action);
            JavaPlugin.returnResult(welcome, error);
            CardIOActivity again = JavaPlugin.next(welcome);
            assertEquals(500, again.getIntent().getIntExtra("scan_side_extra", 0));
            assertTrue(server.transaction("user-0001").evidenceTypes().isEmpty());
        } finally {
            Camera camera = Camera.open(0);
            Camera.Parameters parameters = camera.getParameters();
            parameters.unflatten(former);
            camera.setParameters(parameters);
            camera.release();
        }
    }

    @Test
    public void theTimeoutGivesThePhotoButtonWhichCaptures() throws Exception {
        // Shortens the step timeout from 30 to 2 so the photo button appears quickly.
        JavaPlugin plugin = JavaPlugin.exec("start",
                StartSdkDobTest.args(EXISTING).replace("\"step_max_timeout\": 30", "\"step_max_timeout\": 2"));
        StartActivity welcome = toFrontCapture(plugin);

        CardIOActivity front = JavaPlugin.next(welcome);
        DocumentCameraScanner scanner = JavaPlugin.scanner(front);
        // a card the detector cannot use (out of focus)
        JavaPlugin.preview(front, JavaPlugin.frame(scanner.mPreviewWidth, scanner.mPreviewHeight, true, false));
        // An out-of-focus card never triggers automatic capture, so the photo bar appears only
        // after the step times out.
        JavaPlugin.waitFor(() -> front.findViewById(R.id.card_io_photo_bar).getVisibility() == View.VISIBLE);
        JavaPlugin.click(front, R.id.iv_camera_button);
        JavaPlugin.waitFor(front::isFinishing);
        assertEquals(500, shadowOf(front).getResultCode());
        // The manual photo is uploaded just like an automatic capture.
        assertEquals(Arrays.asList("img_doc_front"), server.transaction("user-0001").evidenceTypes());
    }

    /** A capture screen of the card's front on its own, not talking to the backend unless asked. */
    private static CardIOActivity capture(boolean interactWithSaas) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A front capture (500) outside the workflow; interactWithSaas decides whether it uploads.
        Intent intent = DocumentScanBuilder.getScanCardIntent(from, 500, false).putExtra("interactWithSaas", interactWithSaas);
        return Robolectric.buildActivity(CardIOActivity.class, intent).setup().get();
    }

    @Test
    public void onlyAWholeCardInFocusForThreeFramesInARowIsCaptured() {
        CardIOActivity capture = capture(false);
        DocumentCameraScanner scanner = JavaPlugin.scanner(capture);
        int width = scanner.mPreviewWidth;
        int height = scanner.mPreviewHeight;
        // Good frames count 1, 2; the partial card and the three out-of-focus frames break the
        // run; then 1, 2 again. There are never three in a row, so the screen stays open until the
        // ninth frame makes three.
        for (byte[] frame : Arrays.asList(JavaPlugin.frame(width, height, true, true), JavaPlugin.frame(width, height, true, true),
                JavaPlugin.frame(width, height, false, true), JavaPlugin.frame(width, height, true, false),
                JavaPlugin.frame(width, height, true, false), JavaPlugin.frame(width, height, true, false),
                JavaPlugin.frame(width, height, true, true), JavaPlugin.frame(width, height, true, true))) {
            JavaPlugin.preview(capture, frame);
        }
        assertFalse(capture.isFinishing());
        JavaPlugin.preview(capture, JavaPlugin.frame(width, height, true, true));
        JavaPlugin.waitFor(capture::isFinishing);
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(500, shadowOf(capture).getResultCode());
        // The full-quality JPEG comes back through Util's in-memory store, reached with the token
        // that the result intent carries under image_hd.
        assertNotNull(Util.getHDImage(result, "image_hd"));
    }

    @Test
    public void anUploadFailingOtherwiseEndsWith10009() {
        // A user id with a token the server never issued, so the upload is refused.
        Session.get().getSaasIdentification().setUserId("user-0001");
        Session.get().getSaasIdentification().setTokenAuth("not-a-token");
        CardIOActivity capture = capture(true);
        showCard(capture);
        // 10009 is the result for a failed upload; the result intent still tells the caller which
        // side and step it was.
        assertEquals(10009, shadowOf(capture).getResultCode());
        assertEquals(500, shadowOf(capture).getResultIntent().getIntExtra("scan_side_extra", 0));
        assertEquals(2, shadowOf(capture).getResultIntent().getIntExtra("extra_step_code", 0));
    }
}
