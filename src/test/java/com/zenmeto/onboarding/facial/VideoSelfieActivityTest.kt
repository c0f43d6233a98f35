/*
 * Drives the video selfie step under Robolectric against BackendServer and OpenViduServer,
 * recording every workflow event that the SDK reports through ObCore's events delegate. Tests
 * start the SDK from a host or from a PluginCall, build the VideoSelfieActivity that was asked
 * for, and poll with runUntil, whose step sets how fast the main looper's clock moves. The 10 s
 * duration set in setUp fixes when each of the four prompts must appear. The success tests check
 * those prompts in order together with the recording, the upload and the session close, and
 * errorScreenCode needs startVideo to have set host.
 */
package com.zenmeto.onboarding.facial

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.zenmeto.host.PluginCall
import com.zenmeto.onboarding.DoBSDK
import com.zenmeto.onboarding.DoBSDKTest
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.Screens
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObVideoSelfieStep
import com.zenmeto.onboarding.commons.entity.step.process.ObErrorStep
import com.zenmeto.onboarding.commons.entity.workflow.OBEventsDelegate
import com.zenmeto.onboarding.commons.entity.workflow.OBEventsDelegate.CurrentEvent
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener
import com.zenmeto.onboarding.error.view.activities.ObErrorActivity
import com.zenmeto.onboarding.facial.view.VideoSelfieActivity
import com.zenmeto.textos.OBStrings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendServer
import stubs.openvidu.OpenViduServer
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class VideoSelfieActivityTest {

    private lateinit var server: BackendServer
    private lateinit var openVidu: OpenViduServer
    private lateinit var host: DoBSDKTest.Host
    private var finished = false
    /**
     * Wrapped so that adds from the delegate and reads by the test go through one lock.
     */
    private val events: MutableList<CurrentEvent> = Collections.synchronizedList(mutableListOf())
    private val screens = mutableListOf<ActivityController<VideoSelfieActivity>>()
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
        openVidu = OpenViduServer.start(server)
        openVidu.reset()
        OBStrings.initObString(RuntimeEnvironment.getApplication())
        OBConfig.bearer = "test-bearer"
        // a 10 s video: front 0-3, front OK 4, back 5-8, back OK 9 (read when the screen's class loads)
        OBConfig.videoSelfieDurationInSeconds = 10
        ObCore.userId = "user-0001"
        ObCore.tokenDob = "dob-token-0001"
        // Every event is recorded and errors are ignored; the tests read error codes from the
        // error screen instead.
        ObCore.OBEventsDelegateListener = object : OBEventsDelegate {
            override fun currentEvent(currentEvent: CurrentEvent) { events.add(currentEvent) }
            override fun currentError(obError: OBEventsDelegate.OBError) {}
        }
        // Both permissions are granted up front, so no test here goes through a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    /** Runs the main looper until [condition]; its clock moves [step] ms every 10 ms. */
    private fun runUntil(timeoutMs: Long = 30000, step: Long = 100, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            // Example: the default step of 100 moves the looper 100 ms per 10 ms of sleep, about
            // ten times real time, while a step of 10 moves it no faster than the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(10)
        }
    }

    private fun startVideo(): VideoSelfieActivity {
        host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf<ObStep>(ObVideoSelfieStep()), listener)
        return videoScreen(host)
    }

    /** The video screen [from] starts; @After stops it. */
    private fun videoScreen(from: Activity): VideoSelfieActivity {
        // Robolectric only records the start, so the screen is built by hand from the intent the
        // starter sent, and its controller is kept for @After.
        Screens.waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val controller = Robolectric.buildActivity(VideoSelfieActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        screens.add(controller)
        return controller.get()
    }

    private fun errorScreenCode(): Int {
        runUntil { shadowOf(host).peekNextStartedActivity() != null }
        val error = Screens.next(host)
        assertTrue(error is ObErrorActivity)
        return error.intent.getParcelableExtra<ObErrorStep.ObErrorStepDataObject>("error_step_dataobject")!!.errorCode
    }

    /**
     * The four prompts in their expected order; any event outside this list is ignored when
     * comparing.
     */
    private val prompts = listOf(CurrentEvent.ON_VIDEO_FRONT_START, CurrentEvent.ON_VIDEO_FRONT_OK,
        CurrentEvent.ON_VIDEO_BACK_START, CurrentEvent.ON_VIDEO_BACK_OK)

    @Test
    fun theVideoIsRecordedWithTheFrontAndBackPromptsAndTheSessionLeft() {
        startVideo()
        // Waits until the OpenVidu session for user-0001 returns a non-null current().
        runUntil { openVidu.session("user-0001")?.current() != null }
        // the prompts follow the recording's seconds: keep the looper's clock with the real one
        runUntil(timeoutMs = 40000, step = 10) { finished }
        // Filtering keeps both order and repeats, so equality proves that each prompt came exactly
        // once, in the order front start, front OK, back start, back OK.
        assertEquals(prompts, events.filter { it in prompts })
        assertTrue(events.contains(CurrentEvent.ON_VIDEO_SELFIE_UPLOADED))
        val session = openVidu.session("user-0001")!!
        assertEquals(1, session.recordings.size)
        assertTrue(session.recordings[0].stoppedAt != 0L)
        assertTrue(session.closed)
        assertTrue(openVidu.requests().any { it.getString("method") == "publishVideo" })
    }

    @Test
    fun theVideoIsRecordedFromThePluginsStart() {
        // video_streaming selects this step through the plugin entry, and the end is the launched
        // activity finishing rather than the listener.
        val call = PluginCall.exec("StartSdkDob", "start", PluginCall.startArgs("video_streaming"))
        val launched = call.launched<Activity>()
        videoScreen(launched)
        runUntil { openVidu.session("user-0001")?.current() != null }
        runUntil(timeoutMs = 40000, step = 10) { launched.isFinishing }
        call.returnResult(launched, 20000)
        // The reply must contain S01 with spaces around it, and the single recording must have
        // been stopped.
        assertTrue(call.reply(20000).contains(" S01 "))
        assertTrue(openVidu.session("user-0001")!!.recordings[0].stoppedAt != 0L)
    }

    @Test
    fun aRecordingTheServerCannotStartEndsWithTheErrorScreen() {
        // With capacity 0 the server cannot start a recording, so the step must end on
        // FACE_SCAN_INTERRUPTED with no recording and an ON_VIDEO_TIMEOUT_ERROR event.
        openVidu.recordingCapacity = 0
        startVideo()
        assertEquals(ObErrorCode.FACE_SCAN_INTERRUPTED.value(), errorScreenCode())
        assertTrue(openVidu.session("user-0001")!!.recordings.isEmpty())
        assertTrue(events.contains(CurrentEvent.ON_VIDEO_TIMEOUT_ERROR))
    }

    @Test
    fun leavingTheScreenWhileRecordingGivesTheInterruptedError() {
        val screen = startVideo()
        runUntil { events.contains(CurrentEvent.ON_VIDEO_FRONT_START) }
        // Losing window focus after the front prompt must give the interrupted error; the session
        // close is then awaited, since it may come after the error screen has started.
        screen.onWindowFocusChanged(false)
        assertEquals(ObErrorCode.FACE_SCAN_INTERRUPTED.value(), errorScreenCode())
        runUntil { openVidu.session("user-0001")!!.closed }
    }

    @Test
    fun eachPromptShowsOnceWhenItsSecondsComeRound() {
        // Recording capacity is 0, as in the failed-recording test, so no recording starts, and
        // the ticks come from the loop below.
        openVidu.recordingCapacity = 0
        val screen = startVideo()
        val shown = mutableListOf<Pair<Long, CurrentEvent>>()
        // Ticks 0 to 10 go to onTick one at a time, idle() runs whatever each posts, and only
        // events added since before are counted. With the 10 s duration, tick 0 gives front start,
        // 4 gives front OK, 5 gives back start and 9 gives back OK, while the other seven ticks
        // give nothing.
        for (tick in 0L..10L) {
            val before = events.size
            screen.onTick(tick)
            shadowOf(Looper.getMainLooper()).idle()
            events.drop(before).filter { it in prompts }.forEach { shown.add(tick to it) }
        }
        assertEquals(listOf(0L to CurrentEvent.ON_VIDEO_FRONT_START, 4L to CurrentEvent.ON_VIDEO_FRONT_OK,
            5L to CurrentEvent.ON_VIDEO_BACK_START, 9L to CurrentEvent.ON_VIDEO_BACK_OK), shown)
    }
}
