/*
 * Runs the same appKey check and display as FirebaseUtils.showNotification, but takes the raw data
 * map of a received push instead of a RemoteMessage. It returns true only when the notification
 * was shown.
 */
package com.oblazo.android.utils

import android.content.Context
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.Push
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.commons.utils.PreferenceUtils
import com.oblazo.android.models.PushNotification
import org.json.JSONException
import org.json.JSONObject

object PushServiceUtils {
    private const val TAG = "[IND]PushServiceUtils"

    /**
     * Determines if a push is coming from oblazo and, if so, shows it.
     *
     * @param remoteMessage data of the received push
     * @return true if the push was shown
     */
    fun isPushOblazo(context: Context, remoteMessage: Map<String, String>): Boolean {
        val log: Log = Log(TAG, context)
        // Each map entry becomes a string field of the JSON object that Push reads.
        val dataJSON = JSONObject(remoteMessage)
        try {
            log.i("Data: ${dataJSON.toString(4)}").writeLog()
            val push = Push(context, dataJSON)
            log.d("appKey: ${push.appKey}").writeLog()
            // A null appKey, or one that differs from the key stored through PreferenceUtils,
            // returns false without showing anything.
            return if (push.appKey != null &&
                PreferenceUtils.getAppKey(context) == push.appKey) {
                PushNotification(push).showNotification(context)
                true
            } else {
                false
            }
        } catch (e: JSONException) {
            // JSON failures are logged through ErrorUtils with GENERAL_ERROR and reported as not
            // shown.
            val error = ErrorUtils.pushError(
                ErrorCode.GENERAL_ERROR.getErrorId(),
                "isPushOblazo: ${e.localizedMessage}"
            )
            log.e(error).writeLog()
            return false
        }
    }
}
