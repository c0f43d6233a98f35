/*
 * Parses a JSON string into a code, a description and an optional nested pair of userID and
 * tokenDob. code and description are required, so fromJson throws JSONException if either is
 * absent. Any failure while reading the nested object is logged and turns response into null
 * instead.
 */
package com.zenmeto.dobbackend.library.entities

import org.json.JSONException
import org.json.JSONObject

class NewTransactionResponse {

    var code = 0
    var description: String? = null
    var response: TransactionResponse? = TransactionResponse()

    companion object {
        private const val TAG = "NewTransactionResponse"
        // These keys are mutable vars, so reassigning one changes what every later fromJson call
        // reads.
        var CODE_JSON_KEY = "code"
        var DESCRIPTION_JSON_KEY = "description"
        var RESPONSE_JSON_KEY = "response"

        /**
         * From a Json to a NewTransactionResponse
         */
        @Throws(JSONException::class)
        fun fromJson(json: String): NewTransactionResponse {
            val object_ = NewTransactionResponse()
            val reader = JSONObject(json)
            object_.code = reader.getInt(CODE_JSON_KEY)
            object_.description = reader.getString(DESCRIPTION_JSON_KEY)

            // Campo "response"
            try {
                val response = reader.getJSONObject(RESPONSE_JSON_KEY)
                object_.response!!.userID = response.getString(TransactionResponse.USER_ID_JSON_KEY)
                object_.response!!.tokenDob = response.getString(TransactionResponse.TOKEN_DOB_JSON_KEY)
            } catch (e: JSONException) {
                Log.get()!!.error(TAG, e.toString())
                // This branch also runs when userID was read but tokenDob is missing, so a
                // half-filled response is dropped as a whole.
                object_.response = null
            }

            return object_
        }
    }

    class TransactionResponse {
        var userID: String? = null
        var tokenDob: String? = null

        companion object {
            var USER_ID_JSON_KEY = "userID"
            var TOKEN_DOB_JSON_KEY = "tokenDob"
        }
    }
}
