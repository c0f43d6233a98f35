package com.zenmeto.onboarding.facial.view

import com.zenmeto.dobbackend.openvidu.ServiceControllerListener

import java.net.HttpURLConnection

/**
 * All leave outcomes are ignored; the caller gets no success or failure signal.
 */
class ForceLeaveListener : ServiceControllerListener.ListenerLeave {
    override fun onListenerLeaveSuccess(response: String) {}
    override fun onListenerLeaveConnectionFailure(error: HttpURLConnection) {}
    override fun onListenerLeaveExceptionFailure(error: Exception) {}
}
