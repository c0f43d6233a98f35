/*
 * Drives the SDK's onboarding workflow end to end under Robolectric. Each test builds a bare Host
 * activity, starts DoBSDK on it with a list of steps and the shared listener, then walks through
 * the screens the host launches using Screens.next, pressing their buttons. setUp starts the
 * backend stub, registers the user-0001 transaction with its DoB token and fills OBConfig and
 * ObCore before any activity exists. The listener turns the workflow's outcome into the finished
 * and error fields. Tests poll these with Screens.waitFor and compare them with the expected codes
 * and descriptions.
 */
package com.zenmeto.onboarding

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenmeto.R
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.instructions.ObIdFrontInstructionsStep
import com.zenmeto.onboarding.commons.entity.step.process.ObEndInstructionsStep
import com.zenmeto.onboarding.commons.entity.step.process.ObInitialInstructionsStep
import com.zenmeto.onboarding.bam2.entity.enums.ObEvents
import com.zenmeto.onboarding.bam2.entity.enums.ObScreen
import com.zenmeto.onboarding.commons.entity.workflow.OBEventsDelegate
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener
import com.zenmeto.onboarding.error.view.activities.ObErrorActivity
import com.zenmeto.onboarding.instructions.info.View.InstructionsEvidenceActivity
import com.zenmeto.onboarding.instructions.startendinstructions.View.StartEndInstructionsActivity
import com.zenmeto.textos.OBStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.ObStepResultError
import com.zenmeto.onboarding.commons.router.ObRouter
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class DoBSDKTest {

    /**
     * An empty subclass of ObBaseActivity that gives the tests an activity to start the SDK from.
     * DocumentCaptureTest and SelfieActivityTest reuse it as their host too.
     */
    class Host : ObBaseActivity()

    private lateinit var server: BackendServer
    /**
     * Set by the listener when the workflow reports its end. Tests poll it with Screens.waitFor
     * rather than reading it straight after a click.
     */
    private var finished = false
    /**
     * Holds the workflow error as "<errorCode> <errorDesc>", so one string comparison checks both
     * parts. It stays null while no error is reported, which is what the happy path asserts.
     */
    private var error: String? = null
    /**
     * Step results are ignored; only the end of the workflow and its error are recorded.
     */
    private val listener = object : ObWorkflowListener {
        override fun <T> onStepFinish(succeeded: Boolean?, step: ObStep.ObStepType?, evidence: T) {}
        override fun onWorkFlowFinish() { finished = true }
        override fun onWorkFlowError(errorCode: ObWorkflowError?, errorDesc: String?) { error = "$errorCode $errorDesc" }
    }

    @Before
    fun setUp() {
        // The stub is reset before the transaction is added, so each test starts from the same
        // backend state.
        server = BackendServer.start(443)
        server.reset()
        server.addTransaction("user-0001", "dob-token-0001")
        // Strings are loaded before any screen is built, because the assertions compare view texts
        // with OBStrings values.
        OBStrings.initObString(RuntimeEnvironment.getApplication())
        OBConfig.bearer = "test-bearer"
        // BAM reporting is off for every test here except bamAndTheHostDelegateHearTheScreens,
        // which turns it on.
        OBConfig.bamEnabled = false
        // The user id and DoB token match the transaction added above.
        // anUnknownDobTokenEndsTheWorkflowWithTheDeviceError overrides the token so the match
        // fails.
        ObCore.userId = "user-0001"
        ObCore.tokenDob = "dob-token-0001"
    }

    /**
     * Presses the view with the given id on a screen built by Screens.next, as a user tap would.
     */
    private fun click(screen: android.app.Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
    }

    @Test
    fun welcomeInstructionsAndEndScreensRunTheWorkflow() {
        // setup() takes the host through create, start and resume, so it is ready to start the
        // first step's activity.
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // Three steps give three screens in this order: welcome, ID front instructions, end.
        DoBSDK(host).start(arrayListOf(ObInitialInstructionsStep(), ObIdFrontInstructionsStep(), ObEndInstructionsStep()), listener)

        // Robolectric only records the intents an activity starts, so Screens.next waits for the
        // next one and builds that activity itself.
        val welcome = Screens.next(host)
        assertTrue(welcome is StartEndInstructionsActivity)
        // By the time the welcome screen is shown, the auth token the backend holds for the
        // transaction must equal ObCore.tokenAuth.
        assertTrue(server.transaction("user-0001").tokenAuth() == ObCore.tokenAuth)
        click(welcome, R.id.bt_init_finish)

        val instructions = Screens.next(host)
        assertTrue(instructions is InstructionsEvidenceActivity)
        // For an ObIdFrontInstructionsStep, the instructions screen takes its title from the ID
        // capture strings.
        assertEquals(OBStrings.view.info.captureID.title.text,
            instructions.findViewById<TextView>(R.id.tv_instructions_title).text.toString())
        click(instructions, R.id.bt_instructions)

        val end = Screens.next(host)
        assertTrue(end is StartEndInstructionsActivity)
        click(end, R.id.bt_init_finish)
        // The last button press ends the workflow. waitFor runs the looper until the listener sets
        // finished, and error must still be null.
        Screens.waitFor { finished }
        assertEquals(null, error)
    }

    @Test
    fun anUnknownDobTokenEndsTheWorkflowWithTheDeviceError() {
        // This token is not registered with the backend, and the failure must reach the listener
        // without any screen being pressed.
        ObCore.tokenDob = "unknown"
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObInitialInstructionsStep()), listener)
        Screens.waitFor { error != null }
        // The expected error is NEW_DEVICE_ERROR, with the logger's WRONG_TOKEN_CODE as its
        // description.
        assertEquals("NEW_DEVICE_ERROR ${com.zenmeto.doblogger.library.entities.ErrorCode.WRONG_TOKEN_CODE}", error)
    }

    @Test
    fun confirmingTheCancelDialogEndsTheFlow() {
        // Set before the welcome screen is built; the test then expects back to open an
        // AlertDialog.
        OBConfig.navigationBarBackButtonShow = true
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObInitialInstructionsStep(), ObEndInstructionsStep()), listener)
        val welcome = Screens.next(host)
        welcome.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog reports USER_CANCEL_FLOW with the dialog's description and
        // finishes the welcome screen.
        Screens.waitFor { error != null }
        assertEquals("USER_CANCEL_FLOW Pulsado boton salir del dialogo", error)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun theErrorScreenWithoutRetryEndsTheFlowWithTheError() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObInitialInstructionsStep()), listener)
        // The welcome screen is taken off the queue so that the next started activity read is the
        // error screen.
        Screens.next(host)
        // Raises a DOC_FATAL_ERROR step error through an ObRouter, with no user action on the
        // welcome screen.
        ObRouter().error(ObStepResultError(ObErrorCode.DOC_FATAL_ERROR.value()))
        val errorScreen = Screens.next(host)
        assertTrue(errorScreen is ObErrorActivity)
        val button = errorScreen.findViewById<TextView>(R.id.bt_error_action)
        // The action button shows the lastRetryButton text. Pressing it ends the workflow with
        // UNKNOWN_ERROR_ON_FINISH_SDK and the error code's name as the description.
        assertEquals(OBStrings.view.error.lastRetryButton.text, button.text.toString())
        button.performClick()
        // The error is checked straight after the click with no waitFor, so the listener has to be
        // called during performClick.
        assertEquals("UNKNOWN_ERROR_ON_FINISH_SDK DOC_FATAL_ERROR", error)
    }

    @Test
    fun bamAndTheHostDelegateHearTheScreens() {
        // With BAM on, events go to the backend stub as well as to the host's delegate.
        OBConfig.bamEnabled = true
        val events = ArrayList<OBEventsDelegate.CurrentEvent>()
        // Records each event the SDK hands the host's delegate, in order; delegate errors are
        // ignored.
        ObCore.OBEventsDelegateListener = object : OBEventsDelegate {
            override fun currentEvent(currentEvent: OBEventsDelegate.CurrentEvent) { events.add(currentEvent) }
            override fun currentError(obError: OBEventsDelegate.OBError) {}
        }
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf(ObInitialInstructionsStep()), listener)
        click(Screens.next(host), R.id.bt_init_finish)
        // Waits for both the workflow end and at least three events at the backend stub, since
        // events can arrive after the finish.
        Screens.waitFor { finished && server.bamEvents().size >= 3 }
        // The delegate sees exactly the process start and then the welcome screen opening, and no
        // event for the button press.
        assertEquals(listOf(OBEventsDelegate.CurrentEvent.ON_PROCCESS_START, OBEventsDelegate.CurrentEvent.INITIAL_INSTRUCTIONS_OPEN), events)
        // Backend events are reduced to a set of "action code" strings. Order and duplicates don't
        // matter; only the presence of the screen start and the button click does.
        val actions = server.bamEvents().map { it.getString("action") + " " + it.getInt("code") }.toSet()
        assertTrue(actions.contains("SCREEN_START ${ObScreen.INITIAL_INSTRUCTIONS.code()}"))
        assertTrue(actions.contains("EVENT ${ObEvents.BUTTON_CLICK.code()}"))
    }
}
