/*
 * Holds the outcome of a chip read and turns it into a JSON object with the keys code, message and
 * success.
 */
package com.zenmeto.onboarding.nfc.entity

import org.json.JSONObject

/** How the chip read ended. */
class NFCExecutionInfo(val code: Int, val message: String, val success: Boolean) {

    fun toJSON(): JSONObject = JSONObject().put("code", code).put("message", message).put("success", success)
}
