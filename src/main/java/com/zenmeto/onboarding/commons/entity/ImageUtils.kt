/*
 * Converts image data: JPEG encoding, dp-to-pixel scaling, camera frames to bitmaps, and rotation.
 * Each function stands alone and keeps no state.
 */
package com.zenmeto.onboarding.commons.entity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.util.TypedValue
import java.io.ByteArrayOutputStream

object ImageUtils {

    fun bitmapToJPEGByteArray(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // The quality is JPEG's 0 to 100 scale; 100 keeps the most detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /**
     * Scales by display density: 16 dp at density 2.0 gives 32 px.
     */
    fun convertDpToPixel(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** A camera picture: JPEG as the camera delivers it, or a raw NV21 frame of the preview size. */
    fun pictureFrameDataToBitmap(data: ByteArray, params: Camera.Parameters): Bitmap {
        // A JPEG decodes here; otherwise decodeByteArray returns null and the bytes are read as an
        // NV21 frame of the current preview size, re-encoded to JPEG and decoded.
        BitmapFactory.decodeByteArray(data, 0, data.size)?.let { return it }
        val size = params.previewSize
        val out = ByteArrayOutputStream()
        YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
            .compressToJpeg(Rect(0, 0, size.width, size.height), 100, out)
        val jpeg = out.toByteArray()
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // The result is the rotated bounding box: 90 degrees turns a 640x480 bitmap into 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
