/*
 * Handles the result of the start-recording request for the selfie video activity. Each callback,
 * success or failure, sets serviceStart to true, so the flag alone does not tell success from
 * failure. Failures that carry a network response are logged with their status code, and a 423 can
 * schedule a delayed call to startRecButtonPressed through StartRecButtonRetryRunnable.
 */
package com.zenmeto.onboarding.facial.view

import android.os.Handler
import android.util.Log
import com.android.volley.VolleyError
import com.zenmeto.dobbackend.openvidu.ServiceControllerListener

class StartRecButtonRecodingListener(val activity: SelfieVideoActivity): ServiceControllerListener.RecodingSteps {
    override fun onRecodingStepSuccess(response: String) {
        activity.serviceStart = true
        Log.e("onboarding", "startRecButtonPressed onRecodingStepSuccess: $response")
    }

    override fun onRecodingStepFailure(errorCode: VolleyError) {
        activity.serviceStart = true
        Log.e("onboarding", "startRecButtonPressed onRecodingStepFailure: $errorCode")
        if (errorCode.networkResponse != null) {
            errorCode.networkResponse!!.statusCode
            Log.e("onboarding", "startRecButtonPressed onRecodingStepFailure if: " + errorCode.networkResponse!!.statusCode)
            // Statuses 200 and 506 end with the log above; any other status goes on to the retry
            // check.
            if(errorCode.networkResponse!!.statusCode != 200 && errorCode.networkResponse!!.statusCode != 506) {
                // On 423, retry starting the recording after a second, at most three times
                if (errorCode.networkResponse!!.statusCode == 423 && activity.countStartRec < 3) {
                    Log.e("onboarding", "startRecButtonPressed onRecodingStepFailure if countStartRec: " + activity.countStartRec)
                    // countStartRec is not reset here. Starting from 0, retries are scheduled at
                    // counts 0, 1 and 2, and a fourth 423 reaches the else branch.
                    activity.countStartRec++
                    Handler().postDelayed(StartRecButtonRetryRunnable(this), 1000)
                }else{
                    Log.e("onboarding", "startRecButtonPressed onRecodingStepFailure else1: ")
                }
           }
        }else{
            // When no response was received at all, the failure is only logged and nothing is
            // retried.
            Log.e("onboarding", "startRecButtonPressed onRecodingStepFailure else2: ")
        }
    }

    override fun onRecodingStepExceptionFailure(error: java.lang.Exception) {
        activity.serviceStart = true
        Log.e("onboarding", "startRecButtonPressed onRecodingStepExceptionFailure")
    }
}
