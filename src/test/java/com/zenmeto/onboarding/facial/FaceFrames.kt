/*
 * Builds synthetic face frames for the selfie tests. image draws each Face on a grey 240x320
 * bitmap as a skin-coloured oval with two dark eye ovals. nv21 converts that bitmap to the NV21
 * layout a camera preview delivers. deliver sets the camera's preview size to match and pushes one
 * frame through the shadow camera's preview callback. Eye height scales with eyeOpen, which the
 * selfie tests compare with the detector's eye openness.
 */
package com.zenmeto.onboarding.facial

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.Camera
import org.robolectric.Shadows.shadowOf

/** Test camera frames: a grey background with skin-coloured faces whose eyes are dark ovals. */
object FaceFrames {
    /**
     * deliver sets the same preview size, so the frame bytes and the camera parameters agree.
     */
    const val WIDTH = 240
    const val HEIGHT = 320

    /** A face [width] px wide centred at ([cx], [cy]); [eyeOpen] 1 is wide open, 0.3 nearly shut. */
    class Face(val cx: Float, val cy: Float, val width: Float, val eyeOpen: Float = 1f)

    /**
     * The reference face: centred, 144 px wide and therefore 187.2 px tall, with eyes fully open.
     */
    fun centred() = Face(WIDTH / 2f, HEIGHT / 2f, 144f)

    fun image(vararg faces: Face): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(128, 128, 128))
        val skin = Paint().apply { color = Color.rgb(225, 175, 145) }
        val eye = Paint().apply { color = Color.rgb(30, 30, 30) }
        for (f in faces) {
            // Face height is 1.3 times the width: 144 wide gives 187.2 tall.
            val h = f.width * 1.3f
            canvas.drawOval(RectF(f.cx - f.width / 2, f.cy - h / 2, f.cx + f.width / 2, f.cy + h / 2), skin)
            // Each eye is 18% of the face width and eyeOpen times half that tall, centred 40% of
            // the way down the face. For the centred face the eyes are 25.92 wide and 12.96 tall,
            // at y = 160 - 93.6 + 74.88 = 141.28.
            val ew = f.width * 0.18f
            val eh = f.eyeOpen * ew / 2
            val ey = f.cy - h / 2 + h * 0.4f
            // The eyes sit 22% of the width either side of the centre: x 88.32 and 151.68 for the
            // centred face.
            for (ex in listOf(f.cx - f.width * 0.22f, f.cx + f.width * 0.22f)) {
                canvas.drawOval(RectF(ex - ew / 2, ey - eh / 2, ex + ew / 2, ey + eh / 2), eye)
            }
        }
        return bitmap
    }

    /** The image as the camera's NV21 preview frame. */
    fun nv21(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        // A Y plane of w*h bytes followed by w*h/2 interleaved V,U bytes: 240x320 gives 76800 +
        // 38400 = 115200.
        val out = ByteArray(w * h * 3 / 2)
        for (y in 0 until h) for (x in 0 until w) {
            val c = argb[y * w + x]
            val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
            // BT.601 luma from the pixel's RGB, clamped to a byte.
            out[y * w + x] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
            // Chroma is sampled once per 2x2 block, from the block's top-left pixel.
            if (y % 2 == 0 && x % 2 == 0) {
                // Each chroma row is w bytes holding w/2 V,U pairs. Pixel (2,4) writes at 76800 +
                // 2*240 + 2 = 77282.
                val uv = w * h + (y / 2) * w + x
                // V, from red, comes first and U second, which is NV21's order.
                out[uv] = (0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().coerceIn(0, 255).toByte()
                out[uv + 1] = (-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
            }
        }
        return out
    }

    /** Sets the preview size and hands the camera one frame of [faces]. */
    fun deliver(camera: Camera, vararg faces: Face) {
        // The preview size is set to WIDTH x HEIGHT before the frame is sent, matching the buffer
        // nv21 builds.
        val params = camera.parameters
        params.setPreviewSize(WIDTH, HEIGHT)
        camera.parameters = params
        // Each call draws, converts and delivers exactly one frame.
        shadowOf(camera).invokePreviewCallback(nv21(image(*faces)))
    }
}
