package com.zenmeto.onboarding.capturer.entity

import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import com.zenmeto.onboarding.commons.entity.ImageUtils

object Util {
    const val EXTRA_CAPTURED_HD_CARD_IMAGE = "captured_hd_card_image"

    /** Puts the captured document, as a JPEG, into [intent]. */
    fun writeCapturedHDCardImage(intent: Intent, bitmap: Bitmap?) {
        bitmap?.let { intent.putExtra(EXTRA_CAPTURED_HD_CARD_IMAGE, ImageUtils.bitmapToJPEGByteArray(it, 100)) }
    }

    /** The device has a camera to read documents with. */
    fun hardwareSupported(): Boolean = Camera.getNumberOfCameras() > 0
}
