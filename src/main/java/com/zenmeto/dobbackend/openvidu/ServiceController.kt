/*
 * Chooses the video service host for the configured environment and makes the session calls
 * against it. Each of the three recording steps builds a small JSON body from ObCore and OBConfig
 * values. It then queues that body as a Volley POST through OpenViduApi, so results arrive later
 * through the listener. The two leave calls instead send a DELETE synchronously on the caller's
 * thread.
 */
package com.zenmeto.dobbackend.openvidu

import android.util.Log
import com.android.volley.RequestQueue
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import org.json.JSONException
import org.json.JSONObject

class ServiceController {
    /**
     * Recomputed on every read, so a change to OBConfig.environment takes effect on the next
     * access; it makes the same host choice as urlOpenVidu but adds an explicit port.
     */
    val urlOpenViduWebSocket: String
        get() {
            val environment = OBConfig.environment
            var url = "https://des.videoapp.example:4443/"
            // The environment must be set, or the !! throws NullPointerException. PRO and API
            // select the production host, and every other value keeps the default.
            when (environment!!) {
                OBConfig.Environment.PRO, OBConfig.Environment.API -> url = "https://pro.videoapp.example:8443/"
                else -> {}
            }
            return url
        }

    val urlOpenVidu: String
        get() {
            val environment = OBConfig.environment
            var url = "https://des.videoapp.example/"
            when (environment!!) {
                OBConfig.Environment.PRO, OBConfig.Environment.API -> url = "https://pro.videoapp.example/"
                else -> {}
            }
            return url
        }

    fun getRecodingStepJoin(requestQueue: RequestQueue, listener: ServiceControllerListener.RecodingSteps) {
        try {

            val url = urlOpenVidu + "dob-openvidu/join/"

            val postData = JSONObject()
            Log.e("examplecorp", "join userId: " + ObCore.userId)

            postData.put("uid", ObCore.userId)
            postData.put("token", ObCore.tokenDob)
            postData.put("bearerToken", OBConfig.bearer)
            val jsonBody = postData.toString()
            // This only enqueues the request. A JSONException from put is the one failure reported
            // synchronously, through onRecodingStepExceptionFailure.
            requestQueue.add(OpenViduApi.stringRequest(url, listener, jsonBody))
        } catch (e: JSONException) {
            Log.d("ServiceController", "JSONException: $e")
            listener.onRecodingStepExceptionFailure(e)
        }
    }

    fun getRecodingStepStart(requestQueue: RequestQueue, listener: ServiceControllerListener.RecodingSteps) {
        try {
            val url = urlOpenVidu + "dob-openvidu/recording/start"

            val postData = JSONObject()
            Log.e("examplecorp", "start userId: " + ObCore.userId)
            postData.put("uid", ObCore.userId)
            // Unlike join and stop, start sends no token fields, only the user id and both media
            // flags set to true.
            postData.put("audio", java.lang.Boolean.valueOf(true))
            postData.put("video", java.lang.Boolean.valueOf(true))
            val jsonBody = postData.toString()
            requestQueue.add(OpenViduApi.stringRequest(url, listener, jsonBody))
        } catch (e: JSONException) {
            Log.d("ServiceController", "JSONException: $e")
            listener.onRecodingStepExceptionFailure(e)
        }
    }

    fun getRecodingStepStop(requestQueue: RequestQueue, listener: ServiceControllerListener.RecodingSteps) {
        try {
            val url = urlOpenVidu + "dob-openvidu/recording/stop"

            val postData = JSONObject()
            Log.e("examplecorp", "stop userId: " + ObCore.userId)

            postData.put("uid", ObCore.userId)
            // Stop sends tokenAuth where join sends tokenDob.
            postData.put("token", ObCore.tokenAuth)
            postData.put("bearerToken", OBConfig.bearer)
            val jsonBody = postData.toString()
            requestQueue.add(OpenViduApi.stringRequest(url, listener, jsonBody))
        } catch (e: JSONException) {
            listener.onRecodingStepExceptionFailure(e)
            Log.d("ServiceController", "JSONException: $e")
        }
    }

    fun getLeave(transactionData: String, listener: ServiceControllerListener.ListenerLeave) {
        val url = urlOpenVidu + "dob-openvidu/leave"
        // Blocks the calling thread until the DELETE completes; the force-leave call below differs
        // only in its path.
        OpenViduApi.serviceLeave(url, listener, transactionData, "DELETE")
    }

    fun getForzeLeave(transactionData: String, listener: ServiceControllerListener.ListenerLeave) {
        val url = urlOpenVidu + "dob-openvidu/force-leave"
        OpenViduApi.serviceLeave(url, listener, transactionData, "DELETE")
    }
}
