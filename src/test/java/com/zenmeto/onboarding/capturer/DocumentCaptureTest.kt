/*
 * Runs the document capture steps under Robolectric with a shadow camera fed synthetic NV21
 * preview frames. The tests check when a capture happens, what reaches the backend stub and which
 * error screens follow refused or failed uploads. setUp grants the camera permission, registers a
 * back camera and sets OBConfig so that checking is off and the timeout is long, unless a test
 * changes either. frame() draws each picture from the scanner's own preview and document sizes,
 * reached through reflection on the activity's presenter, and show() pushes frames to
 * PictureCamera. Tests either let the scanner capture by itself after enough sharp frames or wait
 * for the timeout's camera button. They then confirm the preview and poll the backend for the
 * uploaded evidence.
 */
package com.zenmeto.onboarding.capturer

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.speech.tts.TextToSpeech
import android.view.View
import com.zenmeto.R
import com.zenmeto.host.PluginCall
import com.zenmeto.onboarding.DoBSDKTest
import com.zenmeto.onboarding.DoBSDK
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.Screens
import com.zenmeto.onboarding.capturer.view.activities.DocumentIOActivity
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.onboarding.capturer.presenter.DocumentIOActivityPresenterImp
import com.zenmeto.onboarding.capturer.protocol.DocumentIOContract
import com.zenmeto.onboarding.commons.entity.BottomBarMode
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.doc.ObCertificateCaptureStep
import com.zenmeto.onboarding.commons.entity.step.doc.ObIDFrontCaptureStep
import com.zenmeto.onboarding.commons.entity.step.doc.ObPassportCaptureStep
import com.zenmeto.onboarding.commons.entity.step.process.ObErrorStep
import com.zenmeto.onboarding.error.view.activities.ObErrorActivity
import com.zenmeto.onboarding.commons.entity.step.doc.ObIDReverseCaptureStep
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener
import com.zenmeto.onboarding.capturer.view.custom.DocumentScanner
import com.zenmeto.textos.OBStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.backend.BackendServer
import stubs.camera.PictureCamera

/**
 * PictureCamera is registered as a shadow so that show() can push preview frames to the camera
 * directly.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PictureCamera::class])
class DocumentCaptureTest {

    private lateinit var server: BackendServer
    /**
     * Set when the workflow ends; step results and errors are not recorded in this class.
     */
    private var finished = false
    private val listener = object : ObWorkflowListener {
        override fun <T> onStepFinish(succeeded: Boolean?, step: ObStep.ObStepType?, evidence: T) {}
        override fun onWorkFlowFinish() { finished = true }
        override fun onWorkFlowError(errorCode: ObWorkflowError?, errorDesc: String?) {}
    }

    @Before
    fun setUp() {
        server = BackendServer.start(443)
        server.reset()
        server.addTransaction("user-0001", "dob-token-0001")
        // Granted before any screen is built, so the capture screen finds the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Registers camera 0 as back-facing with orientation 90 before any capture screen opens.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        OBStrings.initObString(RuntimeEnvironment.getApplication())
        OBConfig.bearer = "test-bearer"
        // Checking is off by default. The two tests that expect check or upload error screens turn
        // it on.
        OBConfig.uploadAndCheck = false
        // A long timeout keeps the camera button out of the way of automatic captures. Tests that
        // want the button set it to 1.
        OBConfig.stepMaxTimeout = 30
        ObCore.userId = "user-0001"
        ObCore.tokenDob = "dob-token-0001"
    }

    /**
     * The scanner belongs to the presenter, so both are reached through the activity's private
     * presenter field.
     */
    private fun scanner(screen: Activity): DocumentScanner = presenter(screen).getDocummentScanner()

    private fun presenter(screen: Activity): DocumentIOContract.Presenter {
        // Reads the private field by name, so renaming it in DocumentIOActivity breaks every test
        // that reads scanner or presenter state.
        val field = DocumentIOActivity::class.java.getDeclaredField("presenter").apply { isAccessible = true }
        return field.get(screen) as DocumentIOContract.Presenter
    }

    /**
     * An NV21 preview frame: a textured dark background, with a light document filling the guide: with text lines
     * when [sharp], plain (as out of focus) when not; [flat] gives an even grey surface and nothing else.
     */
    private fun frame(scanner: DocumentScanner, document: Boolean, sharp: Boolean = true, flat: Boolean = false): ByteArray {
        // Sizes come from the scanner, so the drawn document rectangle lands exactly where its
        // guide expects it.
        val w = scanner.mPreviewWidth
        val h = scanner.mPreviewHeight
        // NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes. Everything starts at
        // 128, so chroma stays neutral and only the luma plane is drawn over. A 640x480 preview
        // gives 307200 + 153600 = 460800 bytes.
        val data = ByteArray(w * h * 3 / 2) { 128.toByte() }
        // The document is centred: with w 640 and a documentWidth of 400, left is (640 - 400) / 2
        // = 120.
        val left = (w - scanner.documentWidth) / 2
        val top = (h - scanner.documentHeight) / 2
        for (y in 0 until h) for (x in 0 until w) {
            // True only when [document] is set and the pixel lies in the half-open ranges, so the
            // rectangle is exactly documentWidth by documentHeight.
            val inside = document && x in left until left + scanner.documentWidth && y in top until top + scanner.documentHeight
            // Outside the document the luma varies from 40 to 62 with x and y, giving a dark,
            // textured surround: (0,0) gives 40 and (1,0) gives 47.
            val luma = when {
                // flat overrides everything with one luma of 90 across the whole frame, so there
                // are no edges or texture.
                flat -> 90
                // Text lines are dark stripes of 30 on a light page of 220: rows 0-2 of every 12
                // and columns 0-5 of every 9, counted from the document's corner. A frame that is
                // not sharp leaves the page plain 220.
                inside -> if (sharp && (y - top) % 12 < 3 && (x - left) % 9 < 6) 30 else 220
                else -> 40 + (x * 7 + y * 13) % 23
            }
            // Only the luma byte at y*w+x is written; the chroma half keeps its 128.
            data[y * w + x] = luma.toByte()
        }
        return data
    }

    /**
     * Builds a new frame for each push from the current scanner and hands [frames] of them to
     * PictureCamera, one preview callback each.
     */
    private fun show(screen: Activity, frames: Int, document: Boolean, sharp: Boolean = true, flat: Boolean = false) {
        val scanner = scanner(screen)
        repeat(frames) {
            PictureCamera.previewFrame(frame(scanner, document, sharp, flat))
        }
    }

    /** Waits for the camera button that the timeout brings, presses it, and confirms the capture shown. */
    private fun captureWithTheCameraButton(screen: Activity) {
        // In PHOTO mode icon_info is the camera button. Pressing it captures the current frame,
        // and the preview has to appear before continue can be pressed.
        Screens.waitFor { (screen as DocumentIOActivity).getBottomBarFragmentMode() == BottomBarMode.PHOTO }
        screen.findViewById<View>(R.id.icon_info).performClick()
        Screens.waitFor { screen.findViewById<View>(R.id.ll_preview).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.bt_preview_continue).performClick()
    }

    @Test
    fun frontAndBackAreCapturedWhenTheDocumentFillsTheGuideAndUploaded() {
        // Reuses DoBSDKTest's empty host activity to start the workflow.
        val host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObIDFrontCaptureStep(), ObIDReverseCaptureStep()), listener)
        // One pass per screen, front then reverse. The strings are the evidence keys the backend
        // stub stores the uploads under.
        for (side in listOf("img_doc_front", "img_doc_reverse")) {
            val screen = Screens.next(host)
            // Seven sharp frames with the document filling the guide are more than the six
            // consecutive sharp detections that trigger the automatic capture.
            show(screen, 7, document = true)
            Screens.waitFor { screen.findViewById<View>(R.id.ll_preview).visibility == View.VISIBLE }
            screen.findViewById<View>(R.id.bt_preview_continue).performClick()
            // Waits for this side's upload before moving to the next screen, so front and reverse
            // arrive in order.
            Screens.waitFor { server.transaction("user-0001").evidence(side) != null }
        }
        Screens.waitFor { finished }
        // ObCore still holds both scans after the workflow has finished.
        assertNotNull(ObCore.scanFront)
        assertNotNull(ObCore.scanBack)
    }

    @Test
    fun frontAndBackAreCapturedFromThePluginsStart() {
        // Starts the SDK through the host plugin call instead of DoBSDK, with the id_front and
        // id_back steps. launched is the activity the plugin started.
        val call = PluginCall.exec("StartSdkDob", "start", PluginCall.startArgs("id_front", "id_back"))
        val launched = call.launched<Activity>()
        for (side in listOf("img_doc_front", "img_doc_reverse")) {
            val screen = Screens.next(launched)
            show(screen, 7, document = true)
            Screens.waitFor { screen.findViewById<View>(R.id.ll_preview).visibility == View.VISIBLE }
            screen.findViewById<View>(R.id.bt_preview_continue).performClick()
        }
        // Hands the launched activity's result back to the plugin call within 20000 ms. The reply
        // must then contain " S01 ".
        call.returnResult(launched, 20000)
        assertTrue(call.reply(20000).contains(" S01 "))
        assertNotNull(server.transaction("user-0001").evidence("img_doc_front"))
        assertNotNull(server.transaction("user-0001").evidence("img_doc_reverse"))
    }

    @Test
    fun framesWithoutADocumentNeverCapture() {
        val host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObIDFrontCaptureStep()), listener)
        val screen = Screens.next(host)
        // Twenty frames of background only. With no document nothing is detected, so the preview
        // stays hidden and nothing is uploaded.
        show(screen, 20, document = false)
        Screens.waitFor { true }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_preview).visibility)
        // An empty evidenceTypes list means no upload of any kind reached this transaction.
        assertTrue(server.transaction("user-0001").evidenceTypes().isEmpty())
    }

    @Test
    fun passportAndCertificateAreCapturedWithTheCameraButtonAfterTheTimeout() {
        // A timeout of 1 brings the camera button up almost at once.
        OBConfig.stepMaxTimeout = 1
        // Voice is on, so the passport screen speaks its instructions through TextToSpeech.
        OBConfig.voiceEnable = true
        val host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObPassportCaptureStep(), ObCertificateCaptureStep()), listener)
        for (type in listOf("img_passport", "img_certificate")) {
            val screen = Screens.next(host)
            // the device's speech engine reports it is ready
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            // Two frames are too few for an automatic capture, so the camera button is the only
            // way through.
            show(screen, 2, document = true)
            captureWithTheCameraButton(screen)
            // Only the passport's spoken text is checked; the certificate pass just captures and
            // uploads.
            if (type == "img_passport") {
                assertEquals(OBStrings.voice.passport.text, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
            }
            Screens.waitFor { server.transaction("user-0001").evidence(type) != null }
        }
        Screens.waitFor { finished }
        // The passport scan stays in ObCore after the workflow ends.
        assertNotNull(ObCore.scanPassport)
    }

    @Test
    fun aCertificateIsCapturedWhenItFillsTheGuide() {
        val host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObCertificateCaptureStep()), listener)
        val screen = Screens.next(host)
        // The same seven sharp frames capture a certificate as they do an ID side.
        show(screen, 7, document = true)
        Screens.waitFor { screen.findViewById<View>(R.id.ll_preview).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.bt_preview_continue).performClick()
        Screens.waitFor { finished }
        assertNotNull(server.transaction("user-0001").evidence("img_certificate"))
    }

    @Test
    fun aRefusedDocumentGivesTheCheckErrorScreenWhoseRetryCapturesAgain() {
        OBConfig.stepMaxTimeout = 1
        // With checking on, a refused capture leads to an error screen and is not stored.
        OBConfig.uploadAndCheck = true
        val host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObPassportCaptureStep()), listener)
        val screen = Screens.next(host)
        // An even grey frame with no document. The camera button still captures it, and the check
        // then refuses it.
        show(screen, 2, document = false, flat = true)
        captureWithTheCameraButton(screen)

        val error = Screens.next(host)
        assertTrue(error is ObErrorActivity)
        // The error screen receives its code inside the error_step_dataobject parcel, and
        // CHECK_DOC_ERROR is expected.
        assertEquals(ObErrorCode.CHECK_DOC_ERROR.value(),
            error.intent.getParcelableExtra<ObErrorStep.ObErrorStepDataObject>("error_step_dataobject")!!.errorCode)
        // The refused document never reached the backend stub's evidence.
        assertTrue(server.transaction("user-0001").evidenceTypes().isEmpty())
        // The action button retries, and the host starts the same capture screen again.
        error.findViewById<View>(R.id.bt_error_action).performClick()

        val again = Screens.next(host)
        assertTrue(again is DocumentIOActivity)
        // A real document this time. After capture the workflow finishes and the passport is
        // stored.
        show(again, 2, document = true)
        captureWithTheCameraButton(again)
        Screens.waitFor { finished }
        assertNotNull(server.transaction("user-0001").evidence("img_passport"))
    }

    @Test
    fun onlyTheSixthConsecutiveSharpDetectionCaptures() {
        val host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObIDFrontCaptureStep()), listener)
        val screen = Screens.next(host)
        // Twenty blurred documents never capture and leave interactiveMessageType at 2.
        show(screen, 20, document = true, sharp = false)
        // Presenter state is read right after show with no waiting, so each previewFrame call is
        // handled before it returns.
        assertFalse(presenter(screen).capturedImage)
        assertEquals(2, presenter(screen).interactiveMessageType)

        // Three sharp frames, then one without a document, which breaks the run. The five that
        // follow make five in a row, not eight, so there is no capture yet. The next sharp frame
        // is the sixth in a row and captures.
        show(screen, 3, document = true)
        show(screen, 1, document = false)
        show(screen, 5, document = true)
        assertFalse(presenter(screen).capturedImage)
        show(screen, 1, document = true)
        assertTrue(presenter(screen).capturedImage)
    }

    @Test
    fun uploadErrorsMapToTheirErrorScreens() {
        OBConfig.uploadAndCheck = true
        val host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObIDFrontCaptureStep()), listener)
        val screen = Screens.next(host)
        // Cast to the implementation so onUploadFileError can be called directly, without any real
        // upload.
        val presenter = presenter(screen) as DocumentIOActivityPresenterImp
        // Maps each backend error code to the error screen it must open: -13 to check, -22 to
        // younger user, -34 to send error.
        val expected = mapOf(-13 to ObErrorCode.CHECK_DOC_ERROR, -22 to ObErrorCode.YOUNGER_USER, -34 to ObErrorCode.SEND_DOC_ERROR)
        for ((code, error) in expected) {
            // Each call makes the host start a new error screen, and Screens.next reads them one
            // at a time in the map's order.
            presenter.onUploadFileError(ErrorCode(code))
            val shown = Screens.next(host)
            assertEquals(error.value(),
                shown.intent.getParcelableExtra<ObErrorStep.ObErrorStepDataObject>("error_step_dataobject")!!.errorCode)
        }
    }
}
