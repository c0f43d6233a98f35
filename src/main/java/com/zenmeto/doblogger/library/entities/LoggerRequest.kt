/*
 * One log entry, serialized as a flat JSON object with type, tag, message and timestamp keys.
 */
package com.zenmeto.doblogger.library.entities

import org.json.JSONException
import org.json.JSONObject

class LoggerRequest(var type: LogType, var tag: String, var message: String, var timestamp: String) {

    fun toJSON(): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                // Stores type.value rather than the enum itself, so the JSON holds whatever value
                // LogType defines for that type.
                put(TYPE_JSON_KEY, type.value)
                put(TAG_JSON_KEY, tag)
                put(MESSAGE_JSON_KEY, message)
                put(TIMESTAMP_JSON_KEY, timestamp)
            }
        } catch (e: JSONException) {
            // Fields that could not be added are left out of the JSON
        }
        // Returns whatever was added before any failure, so the method itself never throws a
        // JSONException.
        return jsonObject.toString()
    }

    companion object {
        private val TAG = "LoggerRequest"
        const val TYPE_JSON_KEY = "type"
        const val TAG_JSON_KEY = "tag"
        const val MESSAGE_JSON_KEY = "message"
        const val TIMESTAMP_JSON_KEY = "timestamp"
    }
}
