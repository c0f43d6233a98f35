package com.zenmeto.onboarding.nfc.entity

import org.json.JSONObject
import org.jmrtd.protocol.EACCAResult as ChipAuthenticationResult

/** The chip authentication the chip passed: the key it proved it holds. */
class NFCChipAuthenticationResult(val result: ChipAuthenticationResult) {

    fun toJSON(): JSONObject = JSONObject()
        .put("key_id", result.keyId?.toString())
        .put("public_key_algorithm", result.publicKey?.algorithm)
}
