/*
 * Drives the plugin's start action through the welcome and instructions screens to the video
 * selfie screen, then checks how that screen ends. Preview frames are fed into the camera the call
 * opens, and the test reads the screen's result code, the room the call recorded, the evidence the
 * backend stored and the order of the prompt events. setUp clears the backend, the room server and
 * the Session singleton before each test and registers transaction user-0001. toVideoSelfie keeps
 * the selfie screen in a field so that endTheCall can stop its timers and close the shared
 * PeerConnectionClient afterwards.
 */
package com.zenmeto.dob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.zenmeto.R;
import com.zenmeto.sdk.activities.InstructionsActivity;
import com.zenmeto.sdk.activities.StartActivity;
import com.zenmeto.sdk.cardio.PeerConnectionClient;
import com.zenmeto.sdk.facerecognition.webrtc.FaceRecognitionActivity;
import com.zenmeto.sdk.model.ObEventsListener;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.model.Step;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.backend.BackendServer;
import stubs.rtc.RoomServer;

/**
 * The video selfie over WebRTC (FaceRecognitionActivity) in the Java plugin's own flow (documents
 * steps left to the capture tests), from its start in the Cordova host, with the backend and room
 * server stand-ins; the front camera films a lit face.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSelfieTest {

    /**
     * JSON fragment given to StartSdkDobTest.args; its uid and tokenDob are the pair that setUp
     * registers with addTransaction, so the flow starts on a transaction the backend already
     * holds.
     */
    private static final String EXISTING = ", \"uid\": \"user-0001\", \"tokenDob\": \"dob-token-0001\"";

    private BackendServer server;
    private RoomServer rooms;
    /**
     * Names of the ObEventsListener methods called, in call order; synchronized so that adds from
     * any thread are kept.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private JavaPlugin plugin;
    private ObActivity workflow;

    @Before
    public void setUp() {
        server = BackendServer.start(443);
        // Clears whatever an earlier test left on the shared server before user-0001 is registered
        // again.
        server.reset();
        server.addTransaction("user-0001", "dob-token-0001");
        // The room server is handed the backend server, and the success test later reads both for
        // the same user.
        rooms = RoomServer.start(8443, server);
        rooms.reset();
        // Session is a process-wide singleton, so values from an earlier test would otherwise
        // carry over.
        Session.get().reset();
        JavaPlugin.camera();
    }

    /** The plugin's start up to its video selfie screen, with the document prompts a second each. */
    private FaceRecognitionActivity selfie;

    /**
     * welcomeOut is a one-slot out parameter, because the return value is the selfie screen but
     * the success test also needs the welcome screen to pass the result back.
     */
    private FaceRecognitionActivity toVideoSelfie(StartActivity[] welcomeOut, String args, boolean staleToken) throws Exception {
        plugin = JavaPlugin.exec("start", args);
        // Limits the flow to four steps: start instructions, facial instructions, video selfie and
        // finish instructions.
        StartSdkDobTest.steps(Step.START_INSTRUCTIONS_CODE, Step.FACIAL_INSTRUCTIONS_CODE, Step.VIDEO_SELFIE_CODE,
                Step.FINISH_INSTRUCTIONS_CODE);
        // Each of the four document prompt durations is set to 1, so the prompts finish well
        // inside the filmed call.
        Session.get().setShowDniFrontStepDuration(1);
        Session.get().setShowDniFrontSuccessStepDuration(1);
        Session.get().setShowDniBackStepDuration(1);
        Session.get().setShowDniBackSuccessStepDuration(1);
        // A dynamic proxy stands in for every listener method; each call records its name and
        // returns null.
        Session.get().setObEventsListener((ObEventsListener) Proxy.newProxyInstance(ObEventsListener.class.getClassLoader(),
                new Class<?>[]{ObEventsListener.class}, (proxy, method, arguments) -> {
                    events.add(method.getName());
                    return null;
                }));
        workflow = plugin.workflow();
        StartActivity welcome = JavaPlugin.next(workflow);
        welcomeOut[0] = welcome;
        // Waits until the welcome screen holds a tokenAuth, so that the stale-token case
        // overwrites a real value rather than racing the request.
        JavaPlugin.waitFor(() -> Session.get().getSaasIdentification().getTokenAuth() != null);
        JavaPlugin.click(welcome, R.id.bt_open_camera);
        // Both the instructions screen and the selfie screen are taken from the welcome screen's
        // started activities.
        InstructionsActivity instructions = JavaPlugin.next(welcome);
        // The token is swapped after instructions appear but before continuing, so only the selfie
        // call runs with a token that setUp never registered.
        if (staleToken) {
            Session.get().getSaasIdentification().setTokenAuth("a-stale-token");
        }
        JavaPlugin.click(instructions, R.id.bt_instructions_continue);
        selfie = JavaPlugin.next(welcome);
        return selfie;
    }

    /** Ends the call and its timers as leaving the screen does, so that none of them reaches the next test. */
    @After
    public void endTheCall() throws Exception {
        // Null when toVideoSelfie failed before the selfie screen existed; stopAll is private and
        // so is called by reflection.
        if (selfie != null) {
            Method stopAll = FaceRecognitionActivity.class.getDeclaredMethod("stopAll");
            stopAll.setAccessible(true);
            stopAll.invoke(selfie);
        }
        PeerConnectionClient.getInstance().close();
        // Lets work queued by the close run before the next test starts.
        JavaPlugin.pass(300);
    }

    /** The camera the call films with, once the call has opened it. */
    private static Camera callCamera() throws Exception {
        // videoCapturer is set by the call some time after the screen opens, so the field is
        // polled until it is non-null.
        Field field = PeerConnectionClient.class.getDeclaredField("videoCapturer");
        field.setAccessible(true);
        JavaPlugin.waitFor(() -> {
            try {
                return field.get(PeerConnectionClient.getInstance()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return JavaPlugin.cameraOf(field.get(PeerConnectionClient.getInstance()));
    }

    /** Films (a face, or an empty room), a frame every intervalMs, until the screen ends. */
    private static void film(FaceRecognitionActivity selfie, boolean face, long intervalMs) throws Exception {
        Camera camera = callCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built once at the preview size and reused for every preview; face selects
        // the three-argument form.
        byte[] frame = face ? JavaPlugin.faces(size.width, size.height, size.width / 2) : JavaPlugin.faces(size.width, size.height);
        // A real-time cap of 60 s, so a call that never finishes fails the test instead of
        // hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!selfie.isFinishing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the call did not end");
            }
            JavaPlugin.preview(camera, frame);
            JavaPlugin.pass(intervalMs);
        }
    }

    @Test
    public void theCallRecordsTheSelfieWithTheDocumentPromptsAndIsVerified() throws Exception {
        StartActivity[] welcome = new StartActivity[1];
        FaceRecognitionActivity selfie = toVideoSelfie(welcome, StartSdkDobTest.args(EXISTING), false);
        film(selfie, true, 80);

        // 400 is the result code the selfie screen sets on success.
        assertEquals(400, shadowOf(selfie).getResultCode());
        RoomServer.Room room = rooms.room("user-0001");
        assertTrue(room.framesRecorded() >= RoomServer.MIN_FRAMES);
        assertTrue(room.keepAlives() > 0);
        assertEquals(List.of("img_selfie"), server.transaction("user-0001").evidenceTypes());
        List<String> prompts = new ArrayList<>(events);
        // retainAll keeps the recorded order, so the next assertion checks both the order and that
        // each prompt fired exactly once.
        prompts.retainAll(List.of("onVideoFrontStart", "onVideoFrontOk", "onVideoBackStart", "onVideoBackOk"));
        assertEquals(List.of("onVideoFrontStart", "onVideoFrontOk", "onVideoBackStart", "onVideoBackOk"), prompts);

        // Passing the selfie's result to the welcome screen makes it start FinishOBActivity; the
        // reply must then carry the S01 success status.
        JavaPlugin.returnResult(welcome[0], selfie);
        com.zenmeto.sdk.activities.FinishOBActivity finish = JavaPlugin.next(welcome[0]);
        JavaPlugin.click(finish, R.id.bt_finish);
        plugin.finish(workflow);
        assertTrue(plugin.reply().contains("S01 StartSdkDobJava"));
    }

    @Test
    public void aRefusedRoomGivesTheConnectionError() throws Exception {
        // staleToken set, so the room refuses the call and the screen ends on its own with 10007.
        FaceRecognitionActivity selfie = toVideoSelfie(new StartActivity[1], StartSdkDobTest.args(EXISTING), true);
        JavaPlugin.waitFor(selfie::isFinishing);
        assertEquals(10007, shadowOf(selfie).getResultCode());
    }

    @Test
    public void aBitrateUnderTheLimitForTooLongEndsTheCall() throws Exception {
        // Raises the video duration from 20 to 40 by plain text replacement, which changes nothing
        // unless the args contain exactly that spelling.
        FaceRecognitionActivity selfie = toVideoSelfie(new StartActivity[1], StartSdkDobTest.args(EXISTING)
                .replace("\"videoDuration\": 20", "\"videoDuration\": 40"), false);
        // one frame a second: well under 500 kbps
        film(selfie, false, 1000);
        assertEquals(10011, shadowOf(selfie).getResultCode());
    }
}
