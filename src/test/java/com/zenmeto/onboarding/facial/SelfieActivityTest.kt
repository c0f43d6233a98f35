/*
 * Exercises the selfie step under Robolectric. Camera frames of drawn faces from FaceFrames drive
 * the guidance, countdown and capture, and the tests check what reaches the backend stub, ObCore
 * and the workflow listener. Each test starts the step either from DoBSDK on DoBSDKTest's host or
 * from the host plugin call. selfieScreen then builds the SelfieActivity from the intent the host
 * started and records its controller for stopScreens. Assertions read public state of the activity
 * and its fragments, such as listBitmap, faces, onceCountdown and the capturer's iou, and the
 * sensor test feeds accelerometer readings through the shadow SensorManager.
 */
package com.zenmeto.onboarding.facial

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.suaro.realtimesample.camera.view.CameraFragment
import com.zenmeto.R
import com.zenmeto.host.PluginCall
import com.zenmeto.onboarding.DoBSDK
import com.zenmeto.onboarding.DoBSDKTest
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.ObPreview
import com.zenmeto.onboarding.Screens
import com.zenmeto.onboarding.commons.entity.BottomBarMode
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObFaceDetectorStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObSelfieStep
import com.zenmeto.onboarding.commons.entity.step.process.ObEndInstructionsStep
import com.zenmeto.onboarding.commons.entity.step.process.ObErrorStep
import com.zenmeto.onboarding.commons.entity.step.process.ObInitialInstructionsStep
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener
import com.zenmeto.onboarding.error.view.activities.ObErrorActivity
import com.zenmeto.onboarding.facial.view.SelfieActivity
import com.zenmeto.textos.OBStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import stubs.backend.BackendServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelfieActivityTest {

    private lateinit var server: BackendServer
    private var finished = false
    /**
     * Holds the evidence of the last successful SELFIE step, as handed to the listener; one test
     * checks it is the kept, mirrored bitmap.
     */
    private var selfieEvidence: Any? = null
    private val listener = object : ObWorkflowListener {
        override fun <T> onStepFinish(succeeded: Boolean?, step: ObStep.ObStepType?, evidence: T) {
            if (succeeded == true && step == ObStep.ObStepType.SELFIE) selfieEvidence = evidence
        }
        override fun onWorkFlowFinish() { finished = true }
        override fun onWorkFlowError(errorCode: ObWorkflowError?, errorDesc: String?) {}
    }

    @Before
    fun setUp() {
        server = BackendServer.start(443)
        server.reset()
        server.addTransaction("user-0001", "dob-token-0001")
        OBStrings.initObString(RuntimeEnvironment.getApplication())
        OBConfig.bearer = "test-bearer"
        ObCore.userId = "user-0001"
        ObCore.tokenDob = "dob-token-0001"
        ObPreview.previewSelfie = true
    }

    /** Runs the main looper, its clock moving on, until [condition] holds. */
    private fun runUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Starts DoBSDK with [steps] on a new host and keeps the host in lastHost for errorScreenCode.
     * Returns the first screen started as a SelfieActivity, so the first step has to be the selfie
     * step.
     */
    private fun startSelfie(vararg steps: ObStep): SelfieActivity {
        val host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(*steps), listener)
        lastHost = host
        return selfieScreen(host)
    }

    /**
     * Set by startSelfie or welcomeThenSelfie. errorScreenCode reads the next screen from it, and
     * reading it before either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var lastHost: DoBSDKTest.Host
    private val screens = mutableListOf<ActivityController<SelfieActivity>>()

    /** The selfie screen the host starts; @After stops it, so its timer ends with the test. */
    private fun selfieScreen(host: Activity): SelfieActivity {
        Screens.waitFor { shadowOf(host).peekNextStartedActivity() != null }
        // Built from the started intent so the screen sees the step's data, such as
        // facial_data_object.
        val controller = Robolectric.buildActivity(SelfieActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        screens.add(controller)
        return controller.get()
    }

    @After
    fun stopScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    private fun camera(selfie: SelfieActivity): Camera {
        // Waits until the camera fragment has opened its camera, then looks the fragment up again
        // to return that camera.
        runUntil { cameraFragment(selfie)?.camera2?.camera != null }
        return cameraFragment(selfie)!!.camera2.camera
    }

    /**
     * Null until the screen has added its CameraFragment.
     */
    private fun cameraFragment(selfie: SelfieActivity) =
        selfie.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().firstOrNull()

    /**
     * Null when the snackbar view or its text is absent, and null never equals the expected text.
     */
    private fun snackbarText(selfie: SelfieActivity) =
        selfie.findViewById<TextView>(R.id.text_snackbar)?.text?.toString()

    /** Frames until the screen shows [text] in its snackbar. */
    private fun guidanceFor(selfie: SelfieActivity, camera: Camera, vararg faces: FaceFrames.Face, text: String) {
        // Sends a frame on every pass, so the screen keeps seeing the faces until its guidance
        // settles on [text].
        runUntil {
            FaceFrames.deliver(camera, *faces)
            snackbarText(selfie) == text
        }
    }

    @Test
    fun aCentredFaceIsCountedDownCapturedWithTheMostOpenEyesAndUploaded() {
        grantCamera()
        val selfie = startSelfie(ObSelfieStep())
        val camera = camera(selfie)
        // a frame with the eyes less open first, then wide open: the wide-open one is kept
        FaceFrames.deliver(camera, FaceFrames.Face(120f, 160f, 144f, eyeOpen = 0.6f))
        // The first frame must be stored before the wide-open one is sent, so the two land as
        // separate entries.
        runUntil { selfie.listBitmap.size == 1 }
        FaceFrames.deliver(camera, FaceFrames.centred())
        // Countdown, capture and upload together get the longer 30000 ms limit.
        runUntil(30000) { finished }

        val uploaded = server.transaction("user-0001").evidence("img_selfie")
        assertNotNull(uploaded)
        // ObCore's facial result holds exactly the bytes the backend stub received.
        assertTrue(ObCore.facialScanResult!!.contentEquals(uploaded))
        // Both frames were recorded, each with its detected face.
        assertEquals(2, selfie.faces.size)
        val kept = selfieEvidence as android.graphics.Bitmap
        // The entry whose left eye is most open. The wide-open face reads as openness 1, within
        // 0.01.
        val best = selfie.faces.entries.maxByOrNull { it.key.opennessOfLeftEye() }!!
        assertEquals(1f, best.key.opennessOfLeftEye(), 0.01f)
        // the kept frame is the wide-open one, mirrored
        assertEquals(best.value.getPixel(100, 140), kept.getPixel(139, 140))
        // The screen finishes once the capture is done.
        assertTrue(selfie.isFinishing)
    }

    @Test
    fun aCentredFaceIsCapturedAndUploadedFromThePluginsStart() {
        grantCamera()
        // The plugin starts the workflow with just the selfie step, and selfieScreen takes the
        // screen the launched activity starts.
        val call = PluginCall.exec("StartSdkDob", "start", PluginCall.startArgs("selfie"))
        val launched = call.launched<Activity>()
        val selfie = selfieScreen(launched)
        val camera = camera(selfie)
        FaceFrames.deliver(camera, FaceFrames.Face(120f, 160f, 144f, eyeOpen = 0.6f))
        runUntil { selfie.listBitmap.size == 1 }
        FaceFrames.deliver(camera, FaceFrames.centred())
        // The test's listener is not used by the plugin start, so the launched activity finishing
        // is what marks the end.
        runUntil(30000) { launched.isFinishing }
        call.returnResult(launched, 20000)
        assertTrue(call.reply(20000).contains(" S01 "))
        assertNotNull(server.transaction("user-0001").evidence("img_selfie"))
    }

    /**
     * Welcome, then selfie, then end. The welcome button is pressed so that the next screen the
     * host starts is the selfie.
     */
    private fun welcomeThenSelfie(): SelfieActivity {
        val host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObInitialInstructionsStep(), ObSelfieStep(), ObEndInstructionsStep()), listener)
        lastHost = host
        Screens.next(host).findViewById<View>(R.id.bt_init_finish).performClick()
        return selfieScreen(host)
    }

    /**
     * The next screen from lastHost must be an ObErrorActivity; returns the code from its
     * error_step_dataobject parcel.
     */
    private fun errorScreenCode(): Int {
        val error = Screens.next(lastHost)
        assertTrue(error is ObErrorActivity)
        return error.intent.getParcelableExtra<ObErrorStep.ObErrorStepDataObject>("error_step_dataobject")!!.errorCode
    }

    @Test
    fun aSmallAnOffCentreOrASecondFaceIsGuidedAndNothingIsCaptured() {
        grantCamera()
        val selfie = welcomeThenSelfie()
        val camera = camera(selfie)
        // A small off-centre face gets the moreFurther text, and a small centred one 72 px wide
        // gets the moreNear text.
        guidanceFor(selfie, camera, FaceFrames.Face(40f, 160f, 70f), text = OBStrings.view.snackbar.moreFurther.text)
        guidanceFor(selfie, camera, FaceFrames.Face(120f, 160f, 72f), text = OBStrings.view.snackbar.moreNear.text)
        // two faces side by side: the capturer takes in the most prominent one, off the guide
        guidanceFor(selfie, camera, FaceFrames.Face(40f, 160f, 70f), FaceFrames.Face(200f, 160f, 70f),
            text = OBStrings.view.snackbar.moreFurther.text)
        // None of these frames was stored and no countdown began.
        assertTrue(selfie.listBitmap.isEmpty())
        assertFalse(selfie.onceCountdown)
    }

    @Test
    fun afterTheTimeoutTheCameraButtonCaptures() {
        grantCamera()
        val selfie = startSelfie(ObSelfieStep())
        val camera = camera(selfie)
        // The face is too small to start the countdown, so only the timeout can bring up the
        // camera button.
        guidanceFor(selfie, camera, FaceFrames.Face(120f, 160f, 72f), text = OBStrings.view.snackbar.moreNear.text)
        // the 30 s timer runs on its own thread
        val overlay = selfie.findViewById<View>(R.id.view_instructions_camera_button)
        // 40000 ms leaves room beyond the timer's 30 s of real time.
        runUntil(40000) { overlay.visibility == View.VISIBLE }
        assertEquals(OBStrings.view.capturePreview.selfie.title.text,
            selfie.findViewById<TextView>(R.id.tv_title_instructions_photo).text.toString())
        // Tapping the hand hides the overlay without capturing anything.
        selfie.findViewById<View>(R.id.fl_hand_click).performClick()
        assertEquals(View.GONE, overlay.visibility)
        assertTrue(selfie.listBitmap.isEmpty())

        // the bottom bar is replaced by one with the camera button
        runUntil { selfie.bottomBarFragment?.getMode() == BottomBarMode.PHOTO_SELFIE && selfie.bottomBarFragment?.view != null }
        // The camera button is pressed before the frame is sent, and the centred face that follows
        // is the one captured.
        selfie.bottomBarFragment!!.requireView().findViewById<View>(R.id.icon_info).performClick()
        FaceFrames.deliver(camera, FaceFrames.centred())
        runUntil(30000) { finished }
        assertNotNull(server.transaction("user-0001").evidence("img_selfie"))
        // Exactly one frame is stored: the one taken through the button.
        assertEquals(1, selfie.listBitmap.size)
    }

    @Test
    fun theStepsOwnBackendFlagReachesTheScreen() {
        // Checking is on globally, yet the screen must receive the step's own interactWithSaas =
        // false.
        OBConfig.uploadAndCheck = true
        val selfie = startSelfie(ObSelfieStep().apply { interactWithSaas = false })
        // The flag travels in the parcel as a Byte, with 0 for false.
        assertEquals(0.toByte(), selfie.intent.getParcelableExtra<ObFaceDetectorStep.FacialDataObject>("facial_data_object")!!.interactWithSaas)
    }

    @Test
    fun aRefusedCameraPermissionShowsThePermissionError() {
        // No camera permission has been granted in this test, so the screen requests it.
        val selfie = startSelfie(ObSelfieStep())
        val request = shadowOf(selfie).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        // Denies the request by calling the result callback directly with the recorded request
        // code.
        selfie.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(ObErrorCode.CAMERA_PERMISSION_REJECTED.value(), errorScreenCode())
        // The selfie screen finishes once the permission error screen is shown.
        assertTrue(selfie.isFinishing)
    }

    @Test
    fun eyesNotOpenBeyondTheThresholdEndInNoFaceDetected() {
        grantCamera()
        val selfie = startSelfie(ObSelfieStep())
        val camera = camera(selfie)
        // Sends faces with eyes 0.35 open until a frame is stored.
        runUntil {
            FaceFrames.deliver(camera, FaceFrames.Face(120f, 160f, 144f, eyeOpen = 0.35f))
            selfie.listBitmap.isNotEmpty()
        }
        // Eyes only 0.35 open end the step in NOT_FACE_DETECTOR instead of an upload.
        assertEquals(ObErrorCode.NOT_FACE_DETECTOR.value(), errorScreenCode())
        // The detector reads the drawn eye height back as about 0.35, within 0.05.
        assertEquals(0.35f, selfie.faces.keys.first().opennessOfLeftEye(), 0.05f)
        assertEquals(null, server.transaction("user-0001").evidence("img_selfie"))
    }

    @Test
    fun onlyAnOverlapOfAtLeastTheThresholdStartsTheCountdown() {
        grantCamera()
        val selfie = startSelfie(ObSelfieStep())
        val camera = camera(selfie)
        // a centred face just too small for the guide: overlap about 0.5
        guidanceFor(selfie, camera, FaceFrames.Face(120f, 160f, 100f), text = OBStrings.view.snackbar.moreNear.text)
        // iou is the overlap the capturer computed for the last frame. A value from 0.45 to 0.55
        // does not start the countdown.
        assertTrue(selfie.capturerFragment.iou in 0.45..0.55)
        assertFalse(selfie.onceCountdown)
        // a little larger: overlap about 0.6
        runUntil {
            FaceFrames.deliver(camera, FaceFrames.Face(120f, 160f, 114f))
            selfie.onceCountdown
        }
        // An overlap from 0.55 to 0.65 did start the countdown, and a frame was stored.
        assertTrue(selfie.capturerFragment.iou in 0.55..0.65)
        assertTrue(selfie.listBitmap.isNotEmpty())
    }

    @Test
    fun aTiltCountsOnlyAfterItHoldsForMoreThanThreeReadings() {
        grantCamera()
        // The accelerometer is added to the shadow SensorManager before the screen starts, so the
        // screen can register for its readings.
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        val selfie = startSelfie(ObSelfieStep())
        val toast = selfie.findViewById<View>(R.id.toast_overlay)
        // A reading with gravity along z only, as when the device lies flat.
        val flat = org.robolectric.shadows.SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.8f)).build()
        // Four identical readings do not show the toast.
        repeat(4) { shadowOf(sensorManager).sendSensorEventToListeners(flat) }
        // Idling runs whatever the readings posted to the main thread before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(toast.visibility == View.VISIBLE)
        // The fifth reading in a row shows the downDevice toast and sets elevatedDevice.
        shadowOf(sensorManager).sendSensorEventToListeners(flat)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, toast.visibility)
        assertEquals(OBStrings.view.bigToast.downDevice.text,
            selfie.findViewById<TextView>(R.id.tv_toast_overlay).text.toString())
        assertTrue(selfie.elevatedDevice)
    }
}
