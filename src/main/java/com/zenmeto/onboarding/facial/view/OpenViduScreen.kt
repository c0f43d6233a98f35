package com.zenmeto.onboarding.facial.view

/**
 * What the OpenVidu join, recording and leave listeners call on the screen that streams
 * (SessionActivity, VideoSelfieActivity).
 */
interface OpenViduScreen {
    var isServiceStart: Boolean
    var isErrorJoin: Boolean
    var countStartRec: Int
    fun dismissProgress()
    fun connectAndPublish(token: String, sessionId: String)
    fun joinButtonPressed()
    fun startRecButtonPressed()
    /** The server has started recording. */
    fun onRecordingStarted()
    fun leaveButtonPressed(num: Int)
    /** The server refused the join: the step ends with the channel-connection error. */
    fun onJoinRefused()
    fun runOnUiThread(action: Runnable)
}
