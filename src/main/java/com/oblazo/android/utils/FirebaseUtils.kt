/*
 * Handles Firebase Cloud Messaging on the device: showing incoming pushes, requesting the push
 * token and reading a cached token from shared preferences. A push is shown only when its appKey
 * matches the app key stored through PreferenceUtils. showNotification builds a Push and a
 * PushNotification for that case and returns whether anything was shown. JSON errors are logged
 * and turned into false or null rather than propagated.
 */
package com.oblazo.android.utils

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.Push
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.commons.utils.PreferenceUtils
import com.oblazo.android.models.PushNotification
import org.json.JSONException
import org.json.JSONObject

object FirebaseUtils {
    private const val TAG = "[IND]FirebaseUtils"

    fun pushNotificationOblazo(context: Context, remoteMessage: RemoteMessage): Boolean {
        val log: Log = Log(TAG, context).d("""
            From: ${remoteMessage.from}
            To: ${remoteMessage.to}
            """.trimIndent())
        log.writeLog()

        // A null data map yields false. Otherwise the map becomes a JSON object and the result is
        // that of showNotification.
        return remoteMessage.data?.let {
            showNotification(context, JSONObject(it))
        } ?: false
    }

    fun setPushToken(context: Context?) {
        val log: Log = Log(TAG, context)
        // The token result is delivered to PushTokenCallback, which gets this log and context.
        ServiceUtils.getPushToken(context, PushTokenCallback(log, context))
    }

    fun getFirebaseSharedPreferencesToken(context: Context): String? {
        return try {
            // Reads the entry keyed by the sender id from PreferenceUtils. The stored value is
            // parsed as JSON and its token field is returned.
            context.getSharedPreferences(
                "com.google.android.gms.appid",
                Context.MODE_PRIVATE
            )?.getString("|T|${PreferenceUtils.getSenderId(context)}|*", "")?.let {
                // A missing entry, a value without a token field or unparseable JSON all give
                // null.
                if (it == "") {
                    null
                } else {
                    val jsonObject = JSONObject(it)
                    if (jsonObject.has("token")) {
                        jsonObject.getString("token")
                    } else {
                        null
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    fun showNotification(context: Context, json: JSONObject): Boolean {
        val log: Log = Log(TAG, context)
        return try {
            log.i("Data: ${json.toString(4)}").writeLog()
            val push = Push(context, json)
            log.d("appKey: ${push.appKey}").writeLog()
            // A null appKey or one that differs from the stored key returns false without
            // displaying anything.
            if (push.appKey != null &&
                PreferenceUtils.getAppKey(context) == push.appKey) {
                PushNotification(push).showNotification(context)
                true
            } else {
                false
            }
        } catch (e: JSONException) {
            // A JSONException from logging, Push or display is reported through ErrorUtils as
            // GENERAL_ERROR and yields false.
            val error = ErrorUtils.pushError(
                ErrorCode.GENERAL_ERROR.getErrorId(),
                "showNotification: ${e.localizedMessage}"
            )
            log.e(error).writeLog()
            false
        }
    }
}
