package com.zenmeto.dobbackend.library.entities

import org.json.JSONException
import org.json.JSONObject

/**
 * Object that represent the response for the uploadData
 */
class UploadDataResponse {
    var code = 0
    var description: String? = null

    companion object {
        private const val TAG = "UploadDataResponse"
        var CODE_JSON_KEY = "code"
        var DESCRIPTION_JSON_KEY = "description"

        /**
         * Convert a json to a UploadDataResponse
         * @param json The json to convert
         * @return A UploadDataResponse object reader from the json
         */
        @Throws(JSONException::class)
        fun fromJson(json: String): UploadDataResponse {
            // Result object
            val response = UploadDataResponse()

            // Cast the String to JSONObject and read all the data of the object
            val reader = JSONObject(json)
            // "code" is required. A missing key or non-numeric value throws JSONException.
            response.code = reader.getInt(CODE_JSON_KEY)
            // isNull is true both for an absent key and for an explicit JSON null, so description
            // stays null in either case instead of throwing.
            if (!reader.isNull(DESCRIPTION_JSON_KEY)) {
                response.description = reader.getString(DESCRIPTION_JSON_KEY)
            }

            return response
        }
    }
}
