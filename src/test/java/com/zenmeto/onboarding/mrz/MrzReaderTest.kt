/*
 * Runs the MRZ reading step end to end, with CameraStandIn registered as a Robolectric shadow to
 * carry a painted document into the reader as camera frames. startReading sets the MRZ type and
 * starts the SDK from Host with a single ObMRZStep. It then waits for the overlay's card guide,
 * draws the MRZ inside it and hands the image to CameraStandIn, after which stream pushes frames
 * until a condition holds. The success tests check the data kept in ObCore.mrzData and the
 * data_mrz evidence on BackendServer, and the failure test checks the timeout error screen and
 * that nothing was kept or uploaded.
 */
package com.zenmeto.onboarding.mrz

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.view.TextureView
import com.zenmeto.R
import com.zenmeto.onboarding.DoBSDK
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.Screens
import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.mrz.ObMRZStep
import com.zenmeto.onboarding.commons.entity.step.process.ObErrorStep
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener
import com.zenmeto.onboarding.error.view.activities.ObErrorActivity
import com.zenmeto.onboarding.mrz.view.OverlayMRZCapturerView
import com.zenmeto.pruebaocr.view.MrzReaderActivity
import com.zenmeto.textos.OBStrings
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import stubs.camera.CameraStandIn

/**
 * xhdpi is twice baseline density, so the 360x640 dp screen is 720x1280 px, which bounds the
 * preview and guide the document is drawn to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraStandIn::class], qualifiers = "w360dp-h640dp-xhdpi")
class MrzReaderTest {

    class Host : ObBaseActivity()

    private lateinit var server: BackendServer
    private lateinit var host: Host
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
        val app = RuntimeEnvironment.getApplication()
        OBStrings.initObString(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.install(app)
        OBConfig.bearer = "test-bearer"
        // The step timeout is 30 here, and the check-digit test lowers it to 5 before starting the
        // step.
        OBConfig.stepMaxTimeout = 30
        ObCore.userId = "user-0001"
        ObCore.tokenDob = "dob-token-0001"
        // Cleared so that a value kept by an earlier test cannot satisfy or upset the checks on
        // mrzData.
        ObCore.mrzData = null
    }

    /** Starts the MRZ step and points the camera at a document showing [mrz] inside the guide. */
    private fun startReading(type: MRZTypes, vararg mrz: String): TextureView {
        // Set before the SDK starts, so the step runs with this layout.
        OBConfig.mrzType = type
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf<ObStep>(ObMRZStep()), listener)
        val reader = Screens.next(host) as MrzReaderActivity
        val overlay = reader.findViewById<OverlayMRZCapturerView>(R.id.view_mrz_overlay)
        // The guide is an empty rectangle until the overlay is laid out, and drawing then would
        // give zero width and a font size of 0.
        Screens.waitFor { !overlay.getCardGuidePositions().isEmpty }
        val preview = reader.findViewById<TextureView>(R.id.tvPreviewImage)
        CameraStandIn.see(document(preview.width, preview.height, overlay.getCardGuidePositions(), mrz))
        return preview
    }

    /** The camera streams frames (slowly enough for the OCR to keep up) until [done]. */
    private fun stream(preview: TextureView, done: () -> Boolean) {
        var last = 0L
        // Polls for up to 90 s of real time, sending a frame at most once every 500 ms while
        // checking done() on every poll.
        Screens.waitFor(90000) {
            if (System.currentTimeMillis() - last > 500) {
                CameraStandIn.frame(preview)
                last = System.currentTimeMillis()
            }
            done()
        }
    }

    /** White card filling the guide, the MRZ lines near its foot in a monospace font. */
    private fun document(width: Int, height: Int, guide: android.graphics.RectF, lines: Array<out String>): Bitmap {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.color = Color.DARK_GRAY
        g.fillRect(0, 0, width, height)
        g.color = Color.WHITE
        g.fillRect(guide.left.toInt(), guide.top.toInt(), guide.width().toInt(), guide.height().toInt())
        // Sized so that the first line spans 90% of the guide using a factor of 0.602 per
        // character; for example, a guide 600 px wide and 44 characters give 540 / 26.488 ≈ 20.4.
        val size = guide.width() * 0.9f / (lines[0].length * 0.602f)
        g.font = Font.createFont(Font.TRUETYPE_FONT, File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf")).deriveFont(size)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.BLACK
        // Baselines are 1.4 sizes apart and the last sits 0.8 sizes above the guide's foot, so
        // with two lines the first is at bottom minus 2.2 sizes; text starts 5% of the guide's
        // width in from its left edge.
        lines.forEachIndexed { i, line ->
            val y = guide.bottom - size * 1.4f * (lines.size - i) + size * 0.6f
            g.drawString(line, guide.left + guide.width() * 0.05f, y)
        }
        // The AWT image's ARGB pixels are read row by row and copied into an Android ARGB_8888
        // bitmap of the same size.
        val pixels = image.getRGB(0, 0, width, height, null, 0, width)
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Null when the backend holds no data_mrz evidence; otherwise the evidence bytes are parsed as
     * JSON.
     */
    private fun uploadedMrz() = server.transaction("user-0001").evidence("data_mrz")?.let { JSONObject(String(it)) }

    @Test
    fun aPassportMrzIsReadCheckedKeptAndUploaded() {
        val preview = startReading(MRZTypes.TD3,
            "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
            "L898902C36UTO7408122F1204159ZE184226B<<<<<10")
        stream(preview) { finished }
        // The kept document number leaves out its check digit, and the uploaded birth date is
        // written day/month/year.
        assertEquals("L898902C3", ObCore.mrzData!!.documentNumber)
        assertEquals("12/08/1974", uploadedMrz()!!.getString("date_of_birth"))
    }

    @Test
    fun anIdCardMrzIsReadCheckedKeptAndUploaded() {
        val preview = startReading(MRZTypes.TD1,
            "I<UTOD231458907<<<<<<<<<<<<<<<",
            "7408122F1204159UTO<<<<<<<<<<<6",
            "ERIKSSON<<ANNA<MARIA<<<<<<<<<<")
        stream(preview) { finished }
        assertEquals("D23145890", ObCore.mrzData!!.documentNumber)
        // The expiry date stays in raw YYMMDD form in mrzData, while the uploaded number matches
        // the kept one.
        assertEquals("120415", ObCore.mrzData!!.dateOfExpiry)
        assertEquals("D23145890", uploadedMrz()!!.getString("document_number"))
    }

    @Test
    fun aWrongCheckDigitIsNotAcceptedAndTheTimeoutShowsTheErrorScreen() {
        // Lowered before startReading, so the step, which cannot accept this MRZ, times out after
        // 5.
        OBConfig.stepMaxTimeout = 5
        // date of birth check digit 3 instead of 2
        val preview = startReading(MRZTypes.TD3,
            "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
            "L898902C36UTO7408123F1204159ZE184226B<<<<<10")
        // Streams until the host starts any screen, which must be the error screen with
        // MRZ_SCAN_TIMEOUT.
        stream(preview) { shadowOf(host).peekNextStartedActivity() != null }
        val error = shadowOf(host).nextStartedActivity
        assertEquals(ObErrorActivity::class.java.name, error.component!!.className)
        val data = error.getParcelableExtra<ObErrorStep.ObErrorStepDataObject>("error_step_dataobject")!!
        assertEquals(ObErrorCode.MRZ_SCAN_TIMEOUT.value(), data.errorCode)
        assertNull(ObCore.mrzData)
        assertNull(uploadedMrz())
    }
}
