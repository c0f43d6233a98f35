/*
 * Drives the plugin's start action through the welcome and instructions screens to the photo
 * selfie screen. It then feeds that screen's camera one synthetic frame and checks the outcome.
 * toSelfie brings up the screen's surfaces so it opens a camera, and camera() reaches that camera
 * through the preview view's fields. JavaPlugin.faces builds the frame and JavaPlugin.preview
 * delivers it. Each test checks the result code, what the server received, or which screen welcome
 * opens next.
 */
package com.zenmeto.dob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.TextView;

import com.zenmeto.R;
import com.zenmeto.sdk.activities.FinishOBActivity;
import com.zenmeto.sdk.activities.InstructionsActivity;
import com.zenmeto.sdk.activities.StartActivity;
import com.zenmeto.sdk.facerecognition.gvision.FaceDetectorActivity;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.model.Workflow;
import com.zenmeto.sdk.utils.ObStrings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.backend.BackendServer;

/**
 * The photo selfie (FaceDetectorActivity) in a workflow with the selfie flag instead of video, from the
 * Java plugin's start in the Cordova host, with the backend stand-in; the front camera's frames show
 * lit faces in a dark room.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceSelfieTest {

    private static final String EXISTING = ", \"uid\": \"user-0001\", \"tokenDob\": \"dob-token-0001\"";

    private BackendServer server;

    @Before
    public void setUp() {
        // Order matters: clear the server, register the transaction that EXISTING names, clear the
        // shared Session, then add a back camera (id 0) and a front camera (id 1) and grant camera
        // and audio permissions.
        server = BackendServer.start(443);
        server.reset();
        server.addTransaction("user-0001", "dob-token-0001");
        Session.get().reset();
        JavaPlugin.camera();
    }

    /** The plugin's start with the selfie flag, up to the selfie screen with its camera running. */
    private static FaceDetectorActivity toSelfie(String args, StartActivity[] welcomeOut) throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", args);
        Session.get().setWorkflow(new Workflow(true, true, false, false, false, false));
        StartActivity welcome = JavaPlugin.next(plugin.workflow());
        // Welcome is passed out through the one-slot array because the tests later route the
        // selfie's result back to it.
        welcomeOut[0] = welcome;
        // Device registration must be complete, shown by a token in the session, before the camera
        // button is clicked.
        JavaPlugin.waitFor(() -> Session.get().getSaasIdentification().getTokenAuth() != null);
        JavaPlugin.click(welcome, R.id.bt_open_camera);
        InstructionsActivity instructions = JavaPlugin.next(welcome);
        JavaPlugin.click(instructions, R.id.bt_instructions_continue);
        FaceDetectorActivity selfie = JavaPlugin.next(welcome);
        // Fires surfaceCreated on every SurfaceView in the window's tree, as a shown window would,
        // so the screen goes on to open its camera.
        JavaPlugin.surfacesCreated(selfie.getWindow().getDecorView());
        return selfie;
    }

    /** The camera of the screen's Vision camera source. */
    private static Camera camera(FaceDetectorActivity selfie) throws Exception {
        // getDeclaredField looks only at the preview view's own class, so cameraSource must be
        // declared there, not in a superclass.
        java.lang.reflect.Field source = selfie.findViewById(R.id.video_preview).getClass().getDeclaredField("cameraSource");
        source.setAccessible(true);
        JavaPlugin.waitFor(() -> {
            try {
                return source.get(selfie.findViewById(R.id.video_preview)) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return JavaPlugin.cameraOf(source.get(selfie.findViewById(R.id.video_preview)));
    }

    @Test
    public void oneFaceIsCapturedUploadedAndTheWorkflowMovesOn() throws Exception {
        StartActivity[] welcome = new StartActivity[1];
        FaceDetectorActivity selfie = toSelfie(StartSdkDobTest.args(EXISTING), welcome);
        Camera camera = camera(selfie);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One oval is centred at half the width. For a 640x480 preview the radii are 80 pixels
        // (height / 6) and 60 pixels, with luma 200 on a background of 25.
        JavaPlugin.preview(camera, JavaPlugin.faces(size.width, size.height, size.width / 2));
        JavaPlugin.waitFor(selfie::isFinishing);
        assertEquals(400, shadowOf(selfie).getResultCode());
        // The evidence list must equal exactly [img_selfie], so a second upload would fail the
        // test.
        assertEquals(Arrays.asList("img_selfie"), server.transaction("user-0001").evidenceTypes());

        // The finished selfie's code and data are handed to welcome by hand; only then is the scan
        // in the session and the finish screen started.
        JavaPlugin.returnResult(welcome[0], selfie);
        assertNotNull(Session.get().getFacialScanResult());
        FinishOBActivity finish = JavaPlugin.next(welcome[0]);
        assertNotNull(finish);
    }

    @Test
    public void twoFacesShowTheMultiFaceMessage() throws Exception {
        FaceDetectorActivity selfie = toSelfie(StartSdkDobTest.args(EXISTING), new StartActivity[1]);
        Camera camera = camera(selfie);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Ovals sit at a quarter and three quarters of the width. For a 640x480 preview they are
        // 320 pixels apart, each 120 wide, so they never touch.
        JavaPlugin.preview(camera, JavaPlugin.faces(size.width, size.height, size.width / 4, size.width * 3 / 4));
        String message = new ObStrings(selfie).getText("zenmeto_detect_multi_faces");
        JavaPlugin.waitFor(() -> {
            TextView shown = selfie.findViewById(R.id.ob_snackbar).findViewById(R.id.text_snackbar);
            return shown != null && message.equals(shown.getText().toString());
        });
        assertEquals(false, selfie.isFinishing());
    }

    @Test
    public void noFaceUntilTheTimeoutGivesItsError() throws Exception {
        StartActivity[] welcome = new StartActivity[1];
        // Lowers videoDuration from 20 to 2. The replace matches only because args() writes
        // exactly that text, so changing its spacing would silently leave 20 in place.
        FaceDetectorActivity selfie = toSelfie(StartSdkDobTest.args(EXISTING).replace("\"videoDuration\": 20", "\"videoDuration\": 2"), welcome);
        Camera camera = camera(selfie);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // With no centres given, every luma byte is the dark 25.
        JavaPlugin.preview(camera, JavaPlugin.faces(size.width, size.height));
        JavaPlugin.waitFor(selfie::isFinishing);
        assertEquals(10003, shadowOf(selfie).getResultCode());
        JavaPlugin.returnResult(welcome[0], selfie);
        assertNotNull(JavaPlugin.<com.zenmeto.sdk.activities.ObErrorActivity>next(welcome[0]));
    }
}
