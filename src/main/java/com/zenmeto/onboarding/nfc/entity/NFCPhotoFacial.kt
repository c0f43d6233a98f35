package com.zenmeto.onboarding.nfc.entity

import android.util.Base64
import org.json.JSONObject

/** The face image of DG2 as the chip stores it (JPEG or JPEG 2000). */
class NFCPhotoFacial(val mimeType: String, val width: Int, val height: Int, val image: ByteArray) {

    fun toJSON(): JSONObject = JSONObject()
        .put("mime_type", mimeType)
        .put("width", width)
        .put("height", height)
        .put("image", Base64.encodeToString(image, Base64.NO_WRAP))
}
