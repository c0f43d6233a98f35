/*
 * Handles the start-recording request result, and every outcome sets isServiceStart to true.
 * Success, or a failure carrying status 200 or 506, calls onRecordingStarted after 2 s. A 423
 * calls startRecButtonPressed again after 10 s while countStartRec is below 3. Any other status,
 * or a failure with no network response, does nothing more.
 */
package com.zenmeto.onboarding.facial.view

import android.os.Handler

import com.android.volley.VolleyError
import com.zenmeto.dobbackend.openvidu.ServiceControllerListener

import java.net.HttpURLConnection

class StartRecButtonPressedListener(private val activity: OpenViduScreen) : ServiceControllerListener.RecodingSteps {
    override fun onRecodingStepSuccess(response: String) {
        activity.isServiceStart = true
        Handler().postDelayed(Runnable { activity.onRecordingStarted() }, 2000)
    }

    override fun onRecodingStepFailure(errorCode: VolleyError) {
        activity.isServiceStart = true
        errorCode.networkResponse?.let {
            val statusCode = it.statusCode
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == 506) {
                Handler().postDelayed(Runnable { activity.onRecordingStarted() }, 2000)
            } else if (statusCode == 423 && activity.countStartRec < 3) {
                activity.countStartRec++
                Handler().postDelayed(Runnable { activity.startRecButtonPressed() }, 10000)
            }
        }
    }

    override fun onRecodingStepExceptionFailure(error: Exception) {
        activity.isServiceStart = true
    }

}
