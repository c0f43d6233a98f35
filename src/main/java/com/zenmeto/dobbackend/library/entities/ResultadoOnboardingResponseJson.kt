/*
 * Copies the sections of an onboarding result out of a JSONObject into nullable fields, treating
 * every key as optional. Nested sections stay as raw JSONObject values, while scoring, scoringKyc,
 * documentType and signData are read as strings. Each key is checked with has() and read in its
 * own try block. A missing or unreadable key therefore leaves only that field null and never stops
 * the rest from being read.
 */
package com.zenmeto.dobbackend.library.entities

import org.json.JSONException
import org.json.JSONObject

class ResultadoOnboardingResponseJson {
    var transactionData: JSONObject? = null
    var resultData: JSONObject? = null
    var scoring: String? = null
    var scoringKyc: String? = null
    var documentType: String? = null
    var ocr: JSONObject? = null
    var mrz: JSONObject? = null
    var direccion: JSONObject? = null
    var docVerification: JSONObject? = null
    var faceVerification: JSONObject? = null
    var determination: JSONObject? = null
    var statistics: JSONObject? = null
    var signData: String? = null

    companion object {
        /**
         * Función que sirve para crear un objeto de este tipo a partir de un JSONOBject
         * @param response
         * @return ResultadoOnboardingResponseJson
         */
        fun fromJson(response: JSONObject): ResultadoOnboardingResponseJson {
            // Starts with all fields null. The blocks below fill them in one at a time and do not
            // depend on each other, so their order, which differs from the declaration order, does
            // not matter.
            val result = ResultadoOnboardingResponseJson()

            // has() avoids the exception for absent keys. The catch handles keys that are present
            // but whose getter throws, for example a string where an object is expected.
            if (response.has("transactionData")) {
                try {
                    result.transactionData = response.getJSONObject("transactionData")
                } catch (e: JSONException) {
                    result.transactionData = null
                }

            }

            if (response.has("resultData")) {
                try {
                    result.resultData = response.getJSONObject("resultData")
                } catch (e: JSONException) {
                    result.resultData = null
                }

            }

            if (response.has("scoring")) {
                try {
                    result.scoring = response.getString("scoring")
                } catch (e: JSONException) {
                    result.scoring = null
                }

            }

            if (response.has("documentType")) {
                try {
                    result.documentType = response.getString("documentType")
                } catch (e: JSONException) {
                    result.documentType = null
                }

            }

            // Example: for {"scoring":"80","ocr":"text"}, scoring becomes "80" and ocr stays null
            // because getJSONObject rejects a string; every other field remains null.
            if (response.has("ocr")) {
                try {
                    result.ocr = response.getJSONObject("ocr")
                } catch (e: JSONException) {
                    result.ocr = null
                }

            }

            if (response.has("mrz")) {
                try {
                    result.mrz = response.getJSONObject("mrz")
                } catch (e: JSONException) {
                    result.mrz = null
                }

            }

            if (response.has("docVerification")) {
                try {
                    result.docVerification = response.getJSONObject("docVerification")
                } catch (e: JSONException) {
                    result.docVerification = null
                }

            }

            if (response.has("faceVerification")) {
                try {
                    result.faceVerification = response.getJSONObject("faceVerification")
                } catch (e: JSONException) {
                    result.faceVerification = null
                }

            }

            // scoringKyc is read as a string like scoring, and a failure here affects this field
            // alone.
            if (response.has("scoringKyc")) {
                try {
                    result.scoringKyc = response.getString("scoringKyc")
                } catch (e: JSONException) {
                    result.scoringKyc = null
                }

            }

            if (response.has("signData")) {
                try {
                    result.signData = response.getString("signData")
                } catch (e: JSONException) {
                    result.signData = null
                }

            }

            if (response.has("statistics")) {
                try {
                    result.statistics = response.getJSONObject("statistics")
                } catch (e: JSONException) {
                    result.statistics = null
                }

            }

            if (response.has("determination")) {
                try {
                    result.determination = response.getJSONObject("determination")
                } catch (e: JSONException) {
                    result.determination = null
                }

            }

            if (response.has("direccion")) {
                try {
                    result.direccion = response.getJSONObject("direccion")
                } catch (e: JSONException) {
                    result.direccion = null
                }

            }

            // The result is returned even when no key matched, giving an object whose fields are
            // all null.
            return result
        }
    }
}
