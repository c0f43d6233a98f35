/*
 * Handles the outcome of a recording step by logging it; success, or a failure whose response
 * status is 200, makes OpenViduScreen leave with 1 or 2.
 */
package com.zenmeto.onboarding.facial.view

import android.util.Log
import com.android.volley.VolleyError
import com.zenmeto.dobbackend.openvidu.ServiceControllerListener

class StopRecButtonListener(val activity: OpenViduScreen) : ServiceControllerListener.RecodingSteps {
    override fun onRecodingStepSuccess(response: String) {
        Log.e("melririx", "stopRecButtonPressed onRecodingStepSuccess: $response")
        // runOnUiThread makes the leave call run on the activity's UI thread, whatever thread
        // delivered this callback.
        activity.runOnUiThread(StopRecSuccessRunnable(this))
    }

    override fun onRecodingStepFailure(errorCode: VolleyError) {
        Log.e("melririx", "stopRecButtonPressed onRecodingStepFailure: $errorCode")
        // A failure with no network response, or with any status other than 200, is only logged.
        errorCode.networkResponse?.let {
            val code = it.statusCode
            Log.e("melririx", "stopRecButtonPressed onRecodingStepFailure: ${errorCode.networkResponse.statusCode}")
            if (errorCode.networkResponse.statusCode == 200) {
                activity.runOnUiThread(StopRecFailureRunnable(this))
            }
        }
    }

    override fun onRecodingStepExceptionFailure(error: java.lang.Exception) {
        Log.e("melririx", "stopRecButtonPressed onRecodingStepExceptionFailure: $error")
    }
}
