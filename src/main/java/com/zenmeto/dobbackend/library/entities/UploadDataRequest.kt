package com.zenmeto.dobbackend.library.entities

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Object POJO to UploadData
 */
class UploadDataRequest// Store data and type
    (// Type of this element
        var type: String, // Data to send in base64 format
        var dataInBase64: String,
        format: String?
) {

    // Only the primary constructor sets format. The secondary constructors always leave it null.
    private var format: String? = format
    var source: String? = null
    var identifiers = ArrayList<String>()

    constructor(type: String, data: String) : this(type, data, null as String?)

    constructor(type: String, data: String, source: String?, identifiers: ArrayList<String>) : this(type, data, null as String?) {
        this.source = source
        this.identifiers = identifiers
    }

    constructor(type: String, data: String, identifiers: ArrayList<String>) : this(type, data, null as String?) {
        this.format = null
        this.identifiers = identifiers
    }

    /**
     * The Json of this element
     * @return The json representing the request
     */
    val json: String
        get() {
            val result = JSONObject()
            try {
                result.put(TYPE_JSON_KEY, type)
                result.put(BINARY_JSON_KEY, dataInBase64)
                // org.json's put with a null value removes the key, so a null format leaves
                // "format" out of the output.
                result.put(FORMAT_JSON_KEY, format)
                result.put(SOURCE_KEY, source)
                if (identifiers != null) {
                    // Each identifier becomes a string element, e.g. ["a","b"]. An empty list
                    // gives [].
                    val array = JSONArray(identifiers)
                    result.put(IDENTIFIERS_KEY, array)
                }
            } catch (e: JSONException) {
            }

            return result.toString()
        }

    /**
     * Two elements are equals if they contain the same type and the same data
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as UploadDataRequest?

        return if (type != that!!.type) false else dataInBase64 == that.dataInBase64

    }

    // Uses the same two fields as equals, so equal requests hash alike in sets and maps.
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + dataInBase64.hashCode()
        return result
    }

    companion object {
        // TAG
        private const val TAG = "UploadDataRequest"

        // The possible type of data
        const val TYPE_BACK = "img_doc_reverse"
        const val TYPE_FRONT = "img_doc_front"
        const val TYPE_SELFIE = "img_selfie"
        const val TYPE_PASSPORT = "img_passport"
        const val TYPE_VIDEO_SELFIE = "video_selfie"
        const val TYPE_DATA_NFC = "data_nfc"

        // Json keys from values
        const val TYPE_JSON_KEY = "evidenceType"
        const val BINARY_JSON_KEY = "binary"
        const val FORMAT_JSON_KEY = "format"
        const val SOURCE_KEY = "source"
        const val IDENTIFIERS_KEY = "identifiers"
    }
}
