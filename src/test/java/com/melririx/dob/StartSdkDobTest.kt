/*
 * Drives the StartSdkDob plugin end to end under Robolectric. Each test calls the plugin through
 * PluginCall with a JSON example from the examples folder, steps through the launched screens, and
 * checks the reply text and what reached the local backend server. The start method registers the
 * device before its flow, while startNew creates a transaction first. Successful replies contain
 * S01; failures carry an F code or an error message.
 */
package com.melririx.dob

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenmeto.R
import com.zenmeto.host.PluginCall
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.Screens
import com.zenmeto.textos.OBStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartSdkDobTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // Each test starts from a server holding one known transaction, user-0001 with
        // dob-token-0001, the token start.json refers to.
        server = BackendServer.start(443)
        server.reset()
        server.addTransaction("user-0001", "dob-token-0001")
        // OBConfig.bearer is shared state, so it is cleared to keep one test's bearer from
        // reaching the next.
        OBConfig.bearer = ""
    }

    /**
     * A relative path, so the tests must run with the module directory as the working directory.
     */
    private fun example(name: String) = File("examples/$name").readText()

    private fun press(screen: Activity, id: Int) = screen.findViewById<TextView>(id).performClick()

    /** Runs the example flow: welcome (with its title), instructions of the ID's front, end. */
    private fun runFlow(launched: Activity, title: String) {
        val welcome = Screens.next(launched)
        welcome.window.decorView.apply {
            // Gives the welcome screen a real 1080 by 1920 layout before its title is read and its
            // buttons are pressed.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        assertEquals(title, welcome.findViewById<TextView>(R.id.tv_title_info_data).text.toString())
        press(welcome, R.id.bt_init_finish)
        // The instructions screen comes next, then a last screen whose finish button has the same
        // id as the welcome's.
        press(Screens.next(launched), R.id.bt_instructions)
        press(Screens.next(launched), R.id.bt_init_finish)
    }

    @Test
    fun startRegistersTheDeviceRunsTheFlowAndRepliesSuccess() {
        val call = PluginCall.exec("StartSdkDob", "start", example("start.json"))
        val launched = call.launched<Activity>()
        runFlow(launched, "Bienvenido") // config.texts replaces the default title
        call.returnResult(launched, 20000)
        assertTrue(call.reply(20000).contains(" S01 "))
        // Shows that the device registration reached the server and left a tokenAuth on the seeded
        // transaction.
        assertTrue(server.transaction("user-0001").tokenAuth() != null)
    }

    @Test
    fun startNewCreatesTheTransactionFirst() {
        val call = PluginCall.exec("StartSdkDob", "startNew", example("startNew.json"))
        val launched = call.launched<Activity>()
        // startNew.json sets no title text, so the default from OBStrings is expected.
        runFlow(launched, OBStrings.view.start.title.text)
        call.returnResult(launched, 20000)
        assertTrue(call.reply(20000).contains(" S01 "))
    }

    @Test
    fun theCertificateVideoFlowAsksForTheVideoCheck() {
        val call = PluginCall.exec("StartSdkDob", "startNew", example("startNew.json").replace("documentCaptureSelfie", "documentCaptureCertificateVideo"))
        call.launched<Activity>()
        // Waits until the transaction request for the SDK's user id has reached the server, then
        // checks its video flag.
        PluginCall.waitFor(20000) { server.transaction(ObCore.userId)?.request() != null }
        assertTrue(server.transaction(ObCore.userId).request().getBoolean("wFtype_Video"))
    }

    @Test
    fun aFailingDeviceRegistrationRepliesTheError() {
        // The server knows only dob-token-0001, so the changed token makes the device registration
        // fail.
        val call = PluginCall.exec("StartSdkDob", "start", example("start.json").replace("dob-token-0001", "unknown"))
        call.returnResult(call.launched<Activity>(), 20000)
        assertTrue(call.reply(20000).contains("Device registration failed"))
    }

    @Test
    fun confirmingTheCancelDialogRepliesTheCancel() {
        // Turns on the back button through the theme, so that pressing back opens a confirmation
        // dialog.
        val allowCancel = example("start.json").replace("\"theme\": {}", "\"theme\": {\"navigationBarBackButtonShow\": true}")
        val call = PluginCall.exec("StartSdkDob", "start", allowCancel)
        val launched = call.launched<Activity>()
        // Back on the first screen opens the cancel dialog, and its positive button confirms it.
        Screens.next(launched).onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        call.returnResult(launched, 20000)
        assertTrue(call.reply(20000).contains("User press back button"))
    }

    @Test
    fun badArgumentsGiveTheErrorReply() {
        // The two methods word their empty-argument error differently.
        assertTrue(PluginCall.exec("StartSdkDob", "start", "[]").reply(5000).contains("Expected one non-empty argument."))
        assertTrue(PluginCall.exec("StartSdkDob", "startNew", "[]").reply(5000).contains("Empty message!"))

        // without the bearer the backend refuses the device registration
        val call = PluginCall.exec("StartSdkDob", "start", example("start.json").replace("\"bearer\": \"test-bearer\",", ""))
        call.returnResult(call.launched<Activity>(), 20000)
        // Any F0 code counts as the refusal here.
        assertTrue(call.reply(20000).contains(" F0"))
        // a config without its theme is refused, not launched half set
        assertTrue(PluginCall.exec("StartSdkDob", "start", example("start.json").replace("\"theme\": {},", "")).reply(5000).contains("F08 "))
        // startNew without the user's data is refused, not launched
        assertTrue(PluginCall.exec("StartSdkDob", "startNew", example("start.json")).reply(5000).contains("Expected userData."))
    }
}
