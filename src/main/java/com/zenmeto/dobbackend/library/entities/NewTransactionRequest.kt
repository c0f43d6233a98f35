/*
 * Holds the fields of a new-transaction request and turns them into the JSON body on demand. json
 * is rebuilt from the current values on every read, so a field set after reading json needs
 * another read.
 */
package com.zenmeto.dobbackend.library.entities

import org.json.JSONObject

/** The fields of a new transaction; [json] is the request body. */
class NewTransactionRequest {
    var wFtype_Facial = false
    var wFtype_OCR = false
    var wFtype_Video = false
    var wFtype_VerifNFC = false
    /**
     * Sign and priority are written only through their setters and leave the class only inside
     * json.
     */
    private var wFtype_Sign = false
    private var priority = 0
    var maxRetries = 0
    var maxProcessTime = 0
    var application: String = ""
    var docID: String = ""
    var name: String = ""
    var lastname1: String = ""
    var lastname2: String = ""
    var country: String = ""
    var mobilePhone: String = ""
    /**
     * Sent under the JSON key clienteID.
     */
    var clientID: String = ""

    fun setwFtype_Sign(sign: Boolean) {
        wFtype_Sign = sign
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    /**
     * Every field is written, so unset ones go out as false, 0 or an empty string.
     */
    val json: String
        get() = JSONObject()
            .put("wFtype_Facial", wFtype_Facial)
            .put("wFtype_OCR", wFtype_OCR)
            .put("wFtype_Video", wFtype_Video)
            .put("wFtype_Sign", wFtype_Sign)
            .put("wFtype_VerifNFC", wFtype_VerifNFC)
            .put("application", application)
            .put("docID", docID)
            .put("name", name)
            .put("lastname1", lastname1)
            .put("lastname2", lastname2)
            .put("country", country)
            .put("mobilePhone", mobilePhone)
            .put("priority", priority)
            .put("maxRetries", maxRetries)
            .put("maxProcessTime", maxProcessTime)
            .put("clienteID", clientID)
            .toString()
}
