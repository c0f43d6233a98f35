package com.zenmeto.onboarding.facial.view

import com.android.volley.VolleyError
import com.zenmeto.dobbackend.openvidu.ServiceControllerListener

/**
 * Listener for the stop recording step to know if the recording was ok
 */
class StopRecButtonListener(private val activity: SessionActivity) : ServiceControllerListener.RecodingSteps {
    /**
     * A successful stop leaves the session with code 1, and the call is posted to the UI thread.
     */
    override fun onRecodingStepSuccess(response: String) {
        activity.runOnUiThread { activity.leaveButtonPressed(1) }
    }

    override fun onRecodingStepFailure(errorCode: VolleyError) {
        if (errorCode.networkResponse != null) {
            val code = errorCode.networkResponse.statusCode
            // A failure whose response still reports status 200 leaves with code 2. Failures
            // without a response, or with any other status, leave the screen unchanged.
            if (errorCode.networkResponse.statusCode == 200) {
                activity.runOnUiThread { activity.leaveButtonPressed(2) }
            }
        }
    }

    // Exceptions are ignored
    override fun onRecodingStepExceptionFailure(error: Exception) {}
}
