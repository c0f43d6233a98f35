/*
 * Turns a result JSON string into a code, a description and a parsed onboarding result. fromJson
 * is strict at the top level and lenient below it. A missing code, description or response throws
 * JSONException, while the fields inside response go to ResultadoOnboardingResponseJson.fromJson,
 * which leaves unreadable ones null.
 */
package com.zenmeto.dobbackend.library.entities

import org.json.JSONException
import org.json.JSONObject

class ResultsResponse {

    var code: Int = 0
    var description: String? = null
    var response: ResultadoOnboardingResponseJson? = null

    /**
     * Leaves code at 0 and both other fields null; fromJson uses this constructor and then sets
     * every field.
     */
    constructor() {}

    constructor(code: Int, description: String?, response: ResultadoOnboardingResponseJson?) {
        this.code = code
        this.description = description
        this.response = response
    }

    companion object {
        /**
         * Función de clase para obtener un objeto de tipo ResultsResponse a partir de un string json.
         * @param response
         * @return ResultsResponse
         */
        @Throws(JSONException::class)
        fun fromJson(response: String): ResultsResponse {
            val result = ResultsResponse()
            val json_response = JSONObject(response)
            result.code = json_response.getInt("code")
            result.description = json_response.getString("description")
            val jsonObject = json_response.getJSONObject("response")
            val response_json = ResultadoOnboardingResponseJson.fromJson(jsonObject)
            result.response = response_json
            return result
        }
    }
}
