package com.zenmeto.onboarding.facial.view

import android.os.Handler

import com.android.volley.VolleyError
import com.zenmeto.dobbackend.openvidu.ServiceControllerListener

import org.json.JSONException
import org.json.JSONObject

class JoinButtonPressedListener(
    private val activity: OpenViduScreen
) : ServiceControllerListener.RecodingSteps {
    override fun onRecodingStepSuccess(response: String) {
        activity.isServiceStart = true
        // Progress is dismissed before parsing; a malformed response ends the step as refused.
        activity.dismissProgress()

        try {
            val respO = JSONObject(response)
            val ovToken = respO.getString("ovToken")
            val idS = respO.getString("idSession")
            activity.connectAndPublish(ovToken, idS)
        } catch (e1: JSONException) {
            e1.printStackTrace()
            activity.isServiceStart = false
            activity.onJoinRefused()
        }
    }

    override fun onRecodingStepFailure(errorCode: VolleyError) {
        activity.dismissProgress()
        // A 409 is retried once after 2 s; isErrorJoin is never reset here, so a later 409, like
        // any other refusal, ends the step.
        if (errorCode.networkResponse?.statusCode == 409 && !activity.isErrorJoin) {
            activity.isErrorJoin = true
            Handler().postDelayed(Runnable { activity.joinButtonPressed() }, 2000)
        } else {
            activity.onJoinRefused()
        }
    }

    override fun onRecodingStepExceptionFailure(error: Exception) {
        activity.dismissProgress()
        activity.onJoinRefused()
    }
}
