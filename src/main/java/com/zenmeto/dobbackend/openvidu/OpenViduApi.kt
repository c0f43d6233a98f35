/*
 * Builds and sends the HTTP calls for the video session service. stringRequest returns a Volley
 * POST with a UTF-8 JSON body, and the caller's queue delivers its result to a RecodingSteps
 * listener. serviceLeave instead performs its request synchronously on the calling thread and
 * reports to a ListenerLeave listener. Neither returns the outcome; both pass it only to the
 * listener.
 */
package com.zenmeto.dobbackend.openvidu

import android.os.StrictMode
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL

object OpenViduApi {
    private const val TAG = "OpenViduApi"

    /**
     * Nothing is sent here; the request goes out once the caller adds it to a RequestQueue.
     */
    fun stringRequest(url: String, listener: ServiceControllerListener.RecodingSteps, requestBody: String): StringRequest {
        return object : StringRequest(
            Request.Method.POST,
            url,
            Response.Listener<String> { response -> listener.onRecodingStepSuccess(response) },
            Response.ErrorListener { error -> listener.onRecodingStepFailure(error) }
        ) {
            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }

            // Encodes requestBody on each call; null is returned only if UTF-8 is reported as
            // unsupported.
            override fun getBody(): ByteArray? {
                return try {
                    requestBody.toByteArray(charset("utf-8"))
                } catch (e: UnsupportedEncodingException) {
                    Log.d(TAG, "UnsupportedEncodingException: $e")
                    null
                }
            }
        }
    }

    fun serviceLeave(url: String, listener: ServiceControllerListener.ListenerLeave, transactionData: String, requestMethod: String) {
        // Replaces the calling thread's StrictMode policy with one that permits everything, so the
        // blocking network access below is not flagged on the main thread. The policy stays in
        // effect after this method returns.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = requestMethod
            conn.doOutput = true
            // Only the connect timeout is set here; no read timeout is configured.
            conn.connectTimeout = 15 * 1000
            conn.useCaches = false
            // Asks the server to close the connection after this exchange.
            conn.addRequestProperty("Connection", "close")
            conn.setRequestProperty("Content-Type", "application/json")
            val postDataBytes = transactionData.toByteArray(charset("UTF-8"))
            try {
                val os = conn.getOutputStream()
                os.write(postDataBytes)
                os.flush()
                os.close()
                // A non-200 status goes to the failure callback and the body is not read.
                if (conn.getResponseCode() != 200) {
                    listener.onListenerLeaveConnectionFailure(conn)
                    Log.d(TAG, "forceLeave: getResponseCode: " + conn.getResponseCode())
                    return
                }
                val `in` = BufferedReader(InputStreamReader(conn.getInputStream()))
                val inputLine = StringBuilder()
                while (true) {
                    val buffer = `in`.readLine()
                    if (buffer == null) {
                        break
                    }
                    inputLine.append(buffer)
                }
                `in`.close()
                // The body lines are joined without line breaks.
                var response = inputLine.toString()
                listener.onListenerLeaveSuccess(response)
                Log.d("RESPONSE", "getResponseCode: " + response)
            } catch (e: IOException) {
                // Covers write, status and read failures; the finally block still disconnects.
                listener.onListenerLeaveExceptionFailure(e)
                Log.d(TAG, "IOException: $e")
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Reached for failures before the inner try, such as a malformed url or openConnection
            // throwing.
            listener.onListenerLeaveExceptionFailure(e)
            Log.d(TAG, "Exception: $e")
        }
    }
}
