/*
 * Runs the plugin's start with a workflow whose camera button leads straight to passport capture.
 * It then keeps filming one synthetic passport page until that screen finishes. The frame, sized
 * to the scanner's preview, is fed only while the scanner's camera is open, and 100 ms of real and
 * looper time pass between feeds. The test then checks the MRZ the scanner read, the upload, and
 * the screens that follow.
 */
package com.zenmeto.dob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.zenmeto.R;
import com.zenmeto.sdk.activities.FinishOBActivity;
import com.zenmeto.sdk.activities.StartActivity;
import com.zenmeto.sdk.cardio.DocumentCameraScanner;
import com.zenmeto.sdk.cardio.PassportActivity;
import com.zenmeto.sdk.cardio.PassportScanner;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.model.Workflow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.backend.BackendServer;

/**
 * Passport capture (PassportActivity) in a workflow with passport on, from the Java plugin's start in
 * the Cordova host, with the backend stand-in; the camera films a passport page with its MRZ.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportCaptureTest {

    private static final String EXISTING = ", \"uid\": \"user-0001\", \"tokenDob\": \"dob-token-0001\"";

    private BackendServer server;

    @Before
    public void setUp() {
        server = BackendServer.start(443);
        server.reset();
        server.addTransaction("user-0001", "dob-token-0001");
        Session.get().reset();
        JavaPlugin.camera();
    }

    @Test
    public void thePassportsMrzIsReadAndCheckedAndThePassportUploaded() throws Exception {
        JavaPlugin plugin = JavaPlugin.exec("start", StartSdkDobTest.args(EXISTING));
        Session.get().setWorkflow(new Workflow(true, false, false, false, false, true));
        StartActivity welcome = JavaPlugin.next(plugin.workflow());
        JavaPlugin.waitFor(() -> Session.get().getSaasIdentification().getTokenAuth() != null);
        JavaPlugin.click(welcome, R.id.bt_open_camera);

        PassportActivity passport = JavaPlugin.next(welcome);
        DocumentCameraScanner scanner = JavaPlugin.scanner(passport);
        // Two 44-character lines set the font size, pageWidth * 0.9 / (44 * 0.602), so each line
        // spans about 90% of the page width.
        byte[] frame = JavaPlugin.passport(scanner.mPreviewWidth, scanner.mPreviewHeight,
                "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
                "L898902C36UTO7408122F1204159ZE184226B<<<<<10");
        // Frames keep coming for up to 60 s of real time, and filming() stops the feed once the
        // scanner has released its camera.
        long end = System.currentTimeMillis() + 60000;
        while (!passport.isFinishing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the passport was not captured");
            }
            if (JavaPlugin.filming(passport)) {
                JavaPlugin.preview(passport, frame);
            }
            JavaPlugin.pass(100);
        }
        assertEquals(800, shadowOf(passport).getResultCode());
        // the fields the check digits cover: document number, birth date, sex and expiry date
        String read = ((PassportScanner) JavaPlugin.scanner(passport)).getMrz().getLines()[1];
        assertEquals("L898902C36", read.substring(0, 10));
        // Offsets 0-9 hold the number and its check digit. Offsets 10-12, not compared, hold
        // nationality. Offsets 13-27 hold the birth date, check digit, sex, expiry and check
        // digit.
        assertEquals("7408122F1204159", read.substring(13, 28));
        assertEquals(Arrays.asList("img_passport"), server.transaction("user-0001").evidenceTypes());

        // Routing the result to welcome puts the passport in the session and starts the finish
        // screen.
        JavaPlugin.returnResult(welcome, passport);
        assertNotNull(Session.get().getPassport());
        FinishOBActivity finish = JavaPlugin.next(welcome);
        assertNotNull(finish);
    }
}
