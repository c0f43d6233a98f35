/*
 * Drives the SDK's NFC step end to end under Robolectric. A bare host activity starts a one-step
 * workflow, throughTheCarousel clicks through the instruction carousel until a chosen condition
 * holds, and the test then dispatches a tag built by ChipIsoDep from the PassportChip in chip.
 * Results are read from three places: ObCore.nfcResult, the evidence the BackendServer holds for
 * user-0001, and the listener's finished flag and chipReads count. OBConfig, ObCore, the
 * NfcAdapter and the server keep their state from one test to the next, so setUp assigns every
 * field the step reads before each test, and tearDown puts the timeout back. Timeout paths are
 * checked through the ObErrorActivity the host is asked to start.
 */
package com.zenmeto.onboarding.nfc

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.zenmeto.R
import com.zenmeto.onboarding.DoBSDK
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObBaseActivity
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.Screens
import com.zenmeto.onboarding.capturer.entity.mrz.MRZData
import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.nfc.ObNFCStep
import com.zenmeto.onboarding.commons.entity.step.process.ObErrorStep
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener
import com.zenmeto.onboarding.error.view.activities.ObErrorActivity
import com.zenmeto.onboarding.nfc.view.activities.NFCIcaoActivity
import com.zenmeto.onboarding.nfc.view.fragments.NfcInstructionsFragment
import com.zenmeto.onboarding.nfc.view.fragments.NfcReaderFragment
import androidx.test.platform.app.InstrumentationRegistry
import com.zenmeto.textos.OBStrings
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowNfcAdapter
import stubs.backend.BackendServer
import stubs.nfc.ChipIsoDep
import stubs.nfc.PassportChip

/**
 * Registering ChipIsoDep as a shadow is what lets the tags made by ChipIsoDep.present answer the
 * reading from the PassportChip.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipIsoDep::class])
class NFCIcaoActivityTest {

    /**
     * An ObBaseActivity with nothing added. It exists only to host DoBSDK and to record which
     * activities it is asked to start.
     */
    class Host : ObBaseActivity()

    /**
     * Two 44-character TD3 lines. The number L898902C3, the birth date 740812 and the expiry
     * 120415 reach the reading through ObCore.mrzData in setUp, and the first test's assertions
     * show them coming back.
     */
    private val mrz = arrayOf<String?>("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10")
    /**
     * An all-black 48×60 JPEG encoded in memory. The same bytes go into the chip, so the first
     * test can compare the facial image it gets back byte for byte.
     */
    private val face = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(48, 60, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    /**
     * The chip gets four things: the same MRZ joined into one string with a newline, the face with
     * its 48×60 size, and the city ZENITH that the first test expects back as place_of_birth_city.
     */
    private val chip = PassportChip(mrz.joinToString("\n"), face, 48, 60, "19740812", "ZENITH", "1 MAIN STREET")

    private lateinit var server: BackendServer
    private lateinit var host: Host
    private var finished = false
    private var chipReads = 0
    private val listener = object : ObWorkflowListener {
        // Counts every NFC step finish whatever succeeded says. A second read that finished, even
        // as a failure, would therefore show as chipReads 2.
        override fun <T> onStepFinish(succeeded: Boolean?, step: ObStep.ObStepType?, evidence: T) { if (step == ObStep.ObStepType.NFC) chipReads++ }
        override fun onWorkFlowFinish() { finished = true }
        // Errors are not recorded here; timeouts are checked through the error screen the host
        // starts, in timedOut.
        override fun onWorkFlowError(errorCode: ObWorkflowError?, errorDesc: String?) {}
    }

    @Before
    fun setUp() {
        server = BackendServer.start(443)
        server.reset()
        // The user and token added here match ObCore.userId and tokenDob below, and uploaded()
        // looks the evidence up under the same user.
        server.addTransaction("user-0001", "dob-token-0001")
        OBStrings.initObString(RuntimeEnvironment.getApplication())
        OBConfig.bearer = "test-bearer"
        OBConfig.mrzType = MRZTypes.TD3
        // the reading's timeout, in seconds (NFCIcaoActivity reads it once, when the first one is made)
        OBConfig.stepMaxTimeout = 4
        ObCore.userId = "user-0001"
        ObCore.tokenDob = "dob-token-0001"
        // Cleared so the assertNull checks of the failing tests cannot see a result left by an
        // earlier test.
        ObCore.nfcResult = null
        ObCore.mrzData = MRZData(mrz, MRZTypes.TD3)
        // Hardware is present and the adapter on by default; the last two tests switch one of them
        // off before the carousel is reached.
        nfcHardware(true)
        shadowOf(adapter()).setEnabled(true)
        // the success sound the reader plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${RuntimeEnvironment.getApplication().packageName}/${R.raw.ring}"),
            ShadowMediaPlayer.MediaInfo(500, 0))
    }

    @After
    fun tearDown() {
        OBConfig.stepMaxTimeout = 30 // the default, for the tests that follow
    }

    private fun nfcHardware(present: Boolean) {
        // The flag is set both in the adapter shadow and as the package manager's FEATURE_NFC, so
        // the two ways of asking agree.
        ShadowNfcAdapter.setNfcHardwareExists(present)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, present)
    }

    /**
     * Null on a device without NFC, which is why its first use below goes through ?.
     */
    private fun adapter() = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())

    /** Starts the NFC step and goes through the carousel until the reader waits for a chip. */
    private fun throughTheCarousel(until: () -> Boolean): NFCIcaoActivity {
        // setup() takes the host through create, start and resume, so it is in the foreground
        // before the SDK starts.
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        adapter()?.disableReaderMode(host) // the adapter outlives the activities of earlier tests
        // The list holds only the NFC step, so the workflow finishes, and finished turns true,
        // once that step ends.
        DoBSDK(host).start(arrayListOf<ObStep>(ObNFCStep()), listener)
        val nfc = Screens.next(host) as NFCIcaoActivity
        Screens.waitFor { nfc.supportFragmentManager.findFragmentById(R.id.fl_frag_container) is NfcInstructionsFragment }
        // Each poll clicks the carousel's next button once more and then asks until(). The
        // carousel is walked only as far as the condition needs: to reader mode for the reading
        // tests, or to a dialog for the switched-off and no-hardware tests.
        Screens.waitFor {
            nfc.findViewById<View>(R.id.btn_add_carousel_new).performClick()
            until()
        }
        return nfc
    }

    /** The dialog with [title] that the NFC screen shows, once shown. */
    private fun dialog(title: String) = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == title } as AlertDialog?

    private fun uploaded() = server.transaction("user-0001").evidence("data_nfc")

    /** The reader screen, once a tag has brought it. */
    private fun reader(nfc: NFCIcaoActivity): NfcReaderFragment {
        Screens.waitFor { nfc.supportFragmentManager.findFragmentById(R.id.fl_frag_container) is NfcReaderFragment }
        return nfc.supportFragmentManager.findFragmentById(R.id.fl_frag_container) as NfcReaderFragment
    }

    /** Waits for the error screen that the reading's timeout brings; its error code. */
    private fun timedOut(): Int {
        // 10000 ms leaves room over the 4 s stepMaxTimeout. peekNextStartedActivity looks at the
        // intent without taking it; the next line takes it to read the error code.
        Screens.waitFor(10000) { shadowOf(host).peekNextStartedActivity()?.component?.className == ObErrorActivity::class.java.name }
        return shadowOf(host).nextStartedActivity.getParcelableExtra<ObErrorStep.ObErrorStepDataObject>("error_step_dataobject")!!.errorCode
    }

    @Test
    fun theChipIsReadWithTheMrzKeyAuthenticatedAndUploaded() {
        // Reader mode being on shows the screen is waiting for a chip, so the tag is dispatched
        // only then.
        val nfc = throughTheCarousel { shadowOf(adapter()).isInReaderMode }
        shadowOf(adapter()).dispatchTagDiscovered(ChipIsoDep.present(chip))
        val reader = reader(nfc)
        // the reader's circles start blinking in turn 800 ms after it shows, as a chip's read goes on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        Screens.waitFor { finished }
        // the facial image ends their loop
        Screens.waitFor(3000) { !reader.thread!!.isAlive }
        val data = ObCore.nfcResult!!.getJSONObject("personal_data")
        assertEquals("L898902C3", data.getString("document_number"))
        assertEquals("ERIKSSON", data.getString("surname"))
        // ANNA<MARIA comes back with a space. Below, 740812 and 120415 come back as 12/08/1974 and
        // 15/04/2012.
        assertEquals("ANNA MARIA", data.getString("given_names"))
        assertEquals("12/08/1974", data.getString("date_of_birth"))
        assertEquals("15/04/2012", data.getString("date_of_expiry"))
        assertEquals("UTO", data.getString("nationality_code"))
        assertEquals("ZENITH", data.getString("place_of_birth_city"))
        val image = ObCore.nfcResult!!.getJSONObject("facial_image").getString("image")
        // The face is Base64 in the result, and decoding it must give back exactly the JPEG bytes
        // put into the chip.
        assertArrayEquals(face, java.util.Base64.getDecoder().decode(image))
        assertEquals("1", ObCore.nfcResult!!.getJSONObject("chip_authentication").getString("key_id"))
        // The evidence stored under data_nfc for user-0001 is the same JSON, so its document
        // number is checked too.
        assertEquals("L898902C3", JSONObject(String(uploaded()!!)).getJSONObject("personal_data").getString("document_number"))
    }

    @Test
    fun leavingAndComingBackDuringTheReadReadsTheChipOnce() {
        val nfc = throughTheCarousel { shadowOf(adapter()).isInReaderMode }
        shadowOf(adapter()).dispatchTagDiscovered(ChipIsoDep.present(chip))
        val reader = reader(nfc)
        // the user leaves the app and comes back while the chip is read
        InstrumentationRegistry.getInstrumentation().run {
            callActivityOnPause(nfc)
            callActivityOnStop(nfc)
            callActivityOnRestart(nfc)
            callActivityOnStart(nfc)
            callActivityOnResume(nfc)
        }
        Screens.waitFor { finished }
        // time enough for a read started again to run its course
        val end = System.currentTimeMillis() + 2000
        Screens.waitFor { System.currentTimeMillis() > end }
        // one read, and no stage of it failed (a failure clears stopThread)
        assertEquals(1, chipReads)
        assertTrue(reader.stopThread)
    }

    @Test
    fun aWrongMrzKeyFailsBacAndGoesBackToTheInstructions() {
        // The document number ends in < instead of 3, so the key this MRZ gives differs from the
        // one the chip was built with.
        ObCore.mrzData = MRZData(arrayOf(mrz[0], "L898902C<6UTO7408122F1204159ZE184226B<<<<<10"), MRZTypes.TD3)
        val nfc = throughTheCarousel { shadowOf(adapter()).isInReaderMode }
        // The dialog shown before the tag is kept so the wait below can tell the new request to
        // hold the document apart from it.
        val holdDocument = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(adapter()).dispatchTagDiscovered(ChipIsoDep.present(chip))
        // the failed read asks again to hold the document to the phone
        Screens.waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it !== holdDocument && it.isShowing &&
            it.findViewById<TextView>(R.id.tv_title_help_nfc)?.text == OBStrings.view.nfcCapture.descriptionDialog.text } }
        // Moves the main looper on 1.5 s, so work the screen posts with a delay of up to that span
        // runs before the fragment is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        Screens.waitFor { nfc.supportFragmentManager.findFragmentById(R.id.fl_frag_container) is NfcInstructionsFragment }
        // Reader mode is on again, ready for a second try, while nothing was stored or uploaded.
        assertTrue(shadowOf(adapter()).isInReaderMode)
        assertNull(ObCore.nfcResult)
        assertNull(uploaded())
        // the retry waits for the document no longer than the first reading
        assertEquals(ObErrorCode.NFC_SCAN_TIMEOUT.value(), timedOut())
    }

    @Test
    fun withNoDocumentBroughtCloseTheReadingTimesOut() {
        // Reaches reader mode and then brings no tag.
        throughTheCarousel { shadowOf(adapter()).isInReaderMode }
        val started = System.currentTimeMillis()
        assertEquals(ObErrorCode.NFC_SCAN_TIMEOUT.value(), timedOut())
        // started is taken after the carousel, when part of the 4 s may already have passed, so
        // only 3000 ms are asked for.
        assertTrue(System.currentTimeMillis() - started >= 3000)
        assertNull(ObCore.nfcResult)
    }

    @Test
    fun nfcSwitchedOffAsksToOpenTheSettings() {
        // The adapter is off but the hardware is present, so the carousel ends at the settings
        // dialog instead of reader mode.
        shadowOf(adapter()).setEnabled(false)
        val title = OBStrings.androidNFC.nfcSettingsInstructionsTitle.text
        val nfc = throughTheCarousel { dialog(title) != null }
        dialog(title)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted, so the settings intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(nfc).nextStartedActivity.action)
    }

    @Test
    fun withoutNfcHardwareTheStepIsSkipped() {
        // With no hardware, the dialog says NFC is not available, and its positive button ends the
        // workflow without a reading, so nothing is uploaded.
        nfcHardware(false)
        val title = OBStrings.androidNFC.nfcDisabledInstructionsNotAvaliable.text
        throughTheCarousel { dialog(title) != null }
        dialog(title)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.waitFor { finished }
        assertNull(uploaded())
    }
}
