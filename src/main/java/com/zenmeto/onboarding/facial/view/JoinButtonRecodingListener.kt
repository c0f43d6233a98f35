package com.zenmeto.onboarding.facial.view

import android.os.Handler
import android.util.Log
import com.android.volley.VolleyError
import com.zenmeto.dobbackend.openvidu.ServiceControllerListener
import org.json.JSONException
import org.json.JSONObject

class JoinButtonRecodingListener(val activity: SelfieVideoActivity): ServiceControllerListener.RecodingSteps {
    override fun onRecodingStepSuccess(response: String) {
        // Set before parsing; cleared again if the response JSON is malformed.
        activity.serviceStart = true
        Log.e("onboarding", "joinButtonPressed onRecodingStepSuccess")
        try {
            // The response must hold ovToken and idSession. If either is missing,
            // connectAndPublish is skipped, the flag is cleared and the error is logged.
            val j = JSONObject(response)
            val token = j.getString("ovToken")
            val idSession = j.getString("idSession")
            activity.connectAndPublish(token, idSession)
        } catch (e: JSONException) {
            activity.serviceStart = false
            Log.e("onboarding", "joinButtonPressed onRecodingStepSuccess: invalid response", e)
            e.printStackTrace()
        }
    }

    override fun onRecodingStepFailure(errorCode: VolleyError) {
        Log.e("onboarding", "joinButtonPressed onRecodingStepFailure: $errorCode")
        if (errorCode.networkResponse != null) {
            // On a conflict (409), retry joining once after two seconds
            if (errorCode.networkResponse!!.statusCode == 409 && !activity.isErrorJoin) {

                // Set before posting, so a later 409 schedules no further retry while the flag
                // stays true.
                activity.isErrorJoin = true
                Handler().postDelayed(JoinButtonRetryRunnable(this), 2000)

            }
        }
    }

    override fun onRecodingStepExceptionFailure(error: java.lang.Exception) {
        Log.e("onboarding", "joinButtonPressed onRecodingStepExceptionFailure: $error")
    }
}
