/*
 * Drives the selfie streaming step end to end under Robolectric against BackendServer and
 * OpenViduServer, and adds two lower-level checks of Session, LocalParticipant and
 * EventManagerImpl. Each flow test starts the SDK from a host activity or from a PluginCall. It
 * then builds by hand the SessionActivity that was asked for, waits for its CameraFragment's
 * camera and feeds it frames while polling. The shared runUntil loop advances the main looper
 * between polls, and the listener's finished flag marks the end of the workflow. Each
 * SessionActivity built here is kept in screens so @After tears it down, and errorScreenCode reads
 * the host's next started screen, so it needs startSession to have set host first.
 */
package com.zenmeto.onboarding.facial

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.app.Activity
import com.suaro.realtimesample.camera.view.CameraFragment
import com.zenmeto.host.PluginCall
import com.zenmeto.onboarding.DoBSDK
import com.zenmeto.onboarding.DoBSDKTest
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.ObPreview
import com.zenmeto.onboarding.Screens
import com.zenmeto.onboarding.commons.entity.ObErrorCode
import com.zenmeto.onboarding.commons.entity.step.ObStep
import com.zenmeto.onboarding.commons.entity.step.facial.ObSelfieStreamingStep
import com.zenmeto.onboarding.commons.entity.step.process.ObErrorStep
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowError
import com.zenmeto.onboarding.commons.entity.workflow.ObWorkflowListener
import com.zenmeto.onboarding.error.view.activities.ObErrorActivity
import com.zenmeto.onboarding.facial.view.SessionActivity
import com.zenmeto.onboarding.webrtc.openvidu.LocalParticipant
import com.zenmeto.onboarding.webrtc.openvidu.Session
import com.zenmeto.onboarding.webrtc.websocket.CustomWebSocketSelfie
import com.zenmeto.onboarding.webrtc.websocket.EventManagerImpl
import com.zenmeto.textos.OBStrings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import stubs.backend.BackendServer
import stubs.openvidu.OpenViduServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionActivityTest {

    private lateinit var server: BackendServer
    private lateinit var openVidu: OpenViduServer
    private lateinit var host: DoBSDKTest.Host
    /**
     * Set only by onWorkFlowFinish, and polled as the sign that the single-step workflow ended; it
     * is never reset because JUnit creates a new test instance for each test method.
     */
    private var finished = false
    private val screens = mutableListOf<ActivityController<SessionActivity>>()
    private val listener = object : ObWorkflowListener {
        override fun <T> onStepFinish(succeeded: Boolean?, step: ObStep.ObStepType?, evidence: T) {}
        override fun onWorkFlowFinish() { finished = true }
        override fun onWorkFlowError(errorCode: ObWorkflowError?, errorDesc: String?) {}
    }

    @Before
    fun setUp() {
        // Each test restarts the backend on port 443, clears it and registers user-0001 with token
        // dob-token-0001; the ObCore values set below match that registration.
        server = BackendServer.start(443)
        server.reset()
        server.addTransaction("user-0001", "dob-token-0001")
        // OpenViduServer is started over the backend, then cleared so that sessions, recordings
        // and requests left by earlier tests are not counted.
        openVidu = OpenViduServer.start(server)
        openVidu.reset()
        OBStrings.initObString(RuntimeEnvironment.getApplication())
        OBConfig.bearer = "test-bearer"
        ObCore.userId = "user-0001"
        ObCore.tokenDob = "dob-token-0001"
        ObPreview.previewSelfie = true
    }

    @After
    fun stopScreens() {
        // Only screens built by sessionScreen are torn down; the host activities are left as
        // built.
        screens.forEach { it.pause().stop().destroy() }
    }

    /**
     * Between polls the main looper's clock moves 100 ms while the thread sleeps 10 ms, so the
     * looper runs about ten times faster than the wall clock. The timeout is real time, and the
     * default 20000 ms allows at most about 2000 polls. A condition that is already true returns
     * before any idling, and a timeout throws AssertionError.
     */
    private fun runUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun grant(vararg permissions: String) {
        // Grants on the application shadow; any permission left out is one the screen has to
        // request, which is how the permission tests get a request to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    }

    private fun startSession(): SessionActivity {
        // setup() takes the host through create, start and resume before the SDK is started from
        // it with only the selfie streaming step.
        host = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        DoBSDK(host).start(arrayListOf<ObStep>(ObSelfieStreamingStep()), listener)
        return sessionScreen(host)
    }

    /** The session screen [from] starts; @After stops it. */
    private fun sessionScreen(from: Activity): SessionActivity {
        // Robolectric only records startActivity, so the test waits for the starter's intent and
        // builds SessionActivity from it; nextStartedActivity consumes that intent.
        Screens.waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val controller = Robolectric.buildActivity(SessionActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        screens.add(controller)
        return controller.get()
    }

    private fun camera(screen: SessionActivity): Camera {
        // Kept as a lambda so that each poll looks the fragment up again, because it may not be
        // attached yet when camera() is first called.
        val fragment = { screen.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().firstOrNull() }
        runUntil { fragment()?.camera2?.camera != null }
        // Returns the camera that runUntil saw become non-null.
        return fragment()!!.camera2.camera
    }

    private fun errorScreenCode(): Int {
        // Waits on host rather than on the session screen, so the error screen must be started
        // from the host activity.
        runUntil { shadowOf(host).peekNextStartedActivity() != null }
        val error = Screens.next(host)
        assertTrue(error is ObErrorActivity)
        // The code travels in the ObErrorStepDataObject extra under error_step_dataobject; if the
        // extra is missing, !! fails the test with a NullPointerException.
        return error.intent.getParcelableExtra<ObErrorStep.ObErrorStepDataObject>("error_step_dataobject")!!.errorCode
    }

    @Test
    fun theSelfieIsPublishedRecordedUploadedAndTheSessionLeft() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val screen = startSession()
        val camera = camera(screen)
        // frames flow into the published video until recording has started and analysis is on
        runUntil(30000) {
            // A fresh centred frame goes to the camera on every poll, so frames keep arriving as
            // the looper advances.
            FaceFrames.deliver(camera, FaceFrames.centred())
            screen.isStarCameraServiceOpenvidu
        }
        val session = openVidu.session("user-0001")!!
        val requests = openVidu.requests()
        // The first publishVideo request carries the SDP offer, which must offer both audio and
        // video in send-only direction.
        val offer = requests.first { it.getString("method") == "publishVideo" }.getJSONObject("params").getString("sdpOffer")
        assertTrue(offer.contains("m=audio") && offer.contains("m=video") && offer.contains("a=sendonly"))
        // The video section must announce, as imageattr for payload type 96, exactly the frame
        // size that FaceFrames delivers.
        assertTrue(offer.contains("a=imageattr:96 send [x=${FaceFrames.WIDTH},y=${FaceFrames.HEIGHT}]"))
        assertTrue(requests.any { it.getString("method") == "onIceCandidate" })
        // each request has its own id, in sending order (replies are matched by it)
        val ids = requests.map { it.getInt("id") }
        // Example: ids 1,2,3 pass, while 1,3,2 fail on order and 1,1,2 fail on uniqueness, because
        // in both cases sorted().distinct() then differs from ids.
        assertEquals(ids.sorted().distinct(), ids)
        // Exactly one recording exists by the time isStarCameraServiceOpenvidu has turned true.
        assertEquals(1, session.recordings.size)

        runUntil(30000) {
            // No frame is pushed once the screen is finishing; finished turns true only when the
            // listener is told that the workflow ended.
            if (!screen.isFinishing) FaceFrames.deliver(camera, FaceFrames.centred())
            finished
        }
        // A non-zero stoppedAt, a closed session and img_selfie evidence on the backend show that
        // the recording was stopped, the session left and the selfie uploaded.
        assertTrue(session.recordings[0].stoppedAt != 0L)
        assertTrue(session.closed)
        assertNotNull(server.transaction("user-0001").evidence("img_selfie"))
    }

    @Test
    fun theSelfieIsStreamedAndUploadedFromThePluginsStart() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Starts through the plugin entry with selfie_streaming instead of DoBSDK; launched is the
        // activity that this call started, and that activity in turn starts SessionActivity.
        val call = PluginCall.exec("StartSdkDob", "start", PluginCall.startArgs("selfie_streaming"))
        val launched = call.launched<Activity>()
        val screen = sessionScreen(launched)
        val camera = camera(screen)
        runUntil(30000) {
            FaceFrames.deliver(camera, FaceFrames.centred())
            screen.isStarCameraServiceOpenvidu
        }
        runUntil(30000) {
            if (!screen.isFinishing) FaceFrames.deliver(camera, FaceFrames.centred())
            // The end here is the launched activity finishing, because this path does not report
            // to the test's listener.
            launched.isFinishing
        }
        // The launched activity's result is handed back to the call, and the reply must contain
        // S01 with a space on each side.
        call.returnResult(launched, 20000)
        assertTrue(call.reply(20000).contains(" S01 "))
        assertNotNull(server.transaction("user-0001").evidence("img_selfie"))
    }

    @Test
    fun aRefusedJoinShowsTheChannelConnectionError() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val screen = startSession()
        // the transaction's token changed on the server after the device was registered
        server.addTransaction("user-0001", "renewed-token")
        camera(screen)
        // camera(screen) waits only for the camera to open; the refused join must then give
        // FACE_CHANNEL_CONNECTION_ERROR and leave no OpenVidu session for user-0001.
        assertEquals(ObErrorCode.FACE_CHANNEL_CONNECTION_ERROR.value(), errorScreenCode())
        assertEquals(null, openVidu.session("user-0001"))
    }

    @Test
    fun aRefusedAudioPermissionShowsItsError() {
        grant(Manifest.permission.CAMERA)
        val screen = startSession()
        // With only the camera granted, the screen's last request is for RECORD_AUDIO, which the
        // test answers as denied by calling the callback directly.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0])
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(ObErrorCode.AUDIO_PERMISSION_REJECTED.value(), errorScreenCode())
    }

    @Test
    fun aRefusedCameraPermissionShowsItsError() {
        // Nothing is granted: the screen asks for CAMERA first, and the audio request is read
        // again from lastRequestedPermission only after that first answer.
        val screen = startSession()
        val camera = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, camera.requestedPermissions[0])
        screen.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val audio = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(audio.requestCode, audio.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Both requests are denied, and the code reported is the camera's.
        assertEquals(ObErrorCode.CAMERA_PERMISSION_REJECTED.value(), errorScreenCode())
    }

    @Test
    fun anErrorReplyToJoinRoomIsNotTakenForTheJoin() {
        // The objects are built by hand with ids that OpenViduServer does not know, so the server
        // answers joinRoom with an error.
        val activity = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        val session = Session("ses_unknown", "tok_unknown", activity)
        val local = LocalParticipant(session, activity)
        local.startCamera()
        val socket = CustomWebSocketSelfie(session, "https://des.videoapp.example:4443/", EventManagerImpl(), null)
        session.webSocket = socket
        // execute() opens the socket, and the test waits until OpenViduServer has recorded
        // joinRoom.
        socket.execute()
        runUntil { openVidu.requests().any { it.getString("method") == "joinRoom" } }
        Thread.sleep(300) // the error reply has come back by now
        // Had the error reply been taken for a join, a connection id would be set, a peer
        // connection made and publishVideo sent; none of the three may happen.
        assertEquals(null, local.connectionId)
        assertEquals(null, local.peerConnection)
        assertTrue(openVidu.requests().none { it.getString("method") == "publishVideo" })
        socket.disconnect()
    }

    @Test
    fun iceCandidatesBeforeTheRemoteDescriptionAreQueued() {
        val activity = Robolectric.buildActivity(DoBSDKTest.Host::class.java).setup().get()
        val session = Session("ses_1", "tok_1", activity)
        val local = LocalParticipant(session, activity)
        local.startCamera()
        // Matches the senderConnectionId carried by the candidate built below.
        local.connectionId = "con_1"
        val events = EventManagerImpl()
        // The socket is created but never executed, and candidates are passed straight to events.
        CustomWebSocketSelfie(session, "https://des.videoapp.example:4443/", events, null)
        // Created with an empty JSONObject configuration; the local video track is added so that
        // the offer has media to describe.
        val peer = session.createLocalPeerConnection(JSONObject())
        peer.addTrack(local.videoTrack)
        local.peerConnection = peer
        val candidate = JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
            .put("candidate", "candidate:1 1 udp 2113937151 127.0.0.1 40000 typ host").put("senderConnectionId", "con_1")

        // With neither a local nor a remote description, the candidate is queued in
        // iceCandidateList, giving size 1.
        events.iceCandidateEvent(candidate)
        assertEquals(1, local.iceCandidateList.size)

        var offer: SessionDescription? = null
        // The offer!! below relies on onCreateSuccess having run before createOffer returns.
        peer.createOffer(object : com.zenmeto.onboarding.webrtc.observers.CustomSdpObserver("t") {
            override fun onCreateSuccess(sdp: SessionDescription) { offer = sdp }
        }, MediaConstraints())
        peer.setLocalDescription(com.zenmeto.onboarding.webrtc.observers.CustomSdpObserver("t"), offer!!)
        // A local description alone is not enough, so the same candidate is queued again, giving
        // size 2; nothing drops the duplicate.
        events.iceCandidateEvent(candidate)
        assertEquals(2, local.iceCandidateList.size)

        // The answer is the offer with sendrecv turned to recvonly, which brings signaling to
        // STABLE.
        peer.setRemoteDescription(com.zenmeto.onboarding.webrtc.observers.CustomSdpObserver("t"),
            SessionDescription(SessionDescription.Type.ANSWER, offer!!.description.replace("a=sendrecv", "a=recvonly")))
        assertEquals(PeerConnection.SignalingState.STABLE, peer.signalingState())
        // With a remote description in place, the candidate goes to the peer: the queue stays at 2
        // and the peer holds exactly one remote candidate, so the two queued ones were not applied
        // at this step.
        events.iceCandidateEvent(candidate)
        assertEquals(2, local.iceCandidateList.size)
        assertEquals(1, peer.remoteCandidates().size)
    }
}
