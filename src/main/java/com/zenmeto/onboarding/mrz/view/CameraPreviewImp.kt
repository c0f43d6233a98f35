/*
 * connect adds the SurfaceView once and lets surfaceCreated open the camera, or opens it directly
 * when the surface survives from an earlier connect. openCamera turns the display by the sensor's
 * orientation and registers itself for preview frames. Each frame is turned from NV21 into a
 * Bitmap and passed on with that orientation. release, which surfaceDestroyed also calls, detaches
 * the callback and frees the camera.
 */
package com.zenmeto.onboarding.mrz.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import java.io.ByteArrayOutputStream

/**
 * The back camera through the old camera API (before Android 5), previewed on a SurfaceView added to
 * [framePreview]. Frames come in the sensor's orientation, so the listener gets the sensor's rotation.
 */
@Suppress("DEPRECATION")
class CameraPreviewImp(private val context: Context, private val framePreview: FrameLayout,
                       private val listener: CameraPreview.CameraPreviewListener) : CameraPreview, SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null
    /**
     * The open camera's sensor orientation; it stays 90 until a camera has been opened.
     */
    private var rotation = 90f
    private val surfaceView = SurfaceView(context)

    override fun connect() {
        if (surfaceView.parent == null) {
            surfaceView.holder.addCallback(this)
            framePreview.addView(surfaceView)
        } else if (!surfaceView.holder.isCreating && surfaceView.holder.surface.isValid) {
            openCamera(surfaceView.holder)
        }
    }

    private fun openCamera(holder: SurfaceHolder) {
        try {
            val info = Camera.CameraInfo()
            // Each getCameraInfo call fills info, and the search stops at the first back camera,
            // so info then holds that camera's orientation; camera 0 is used when none faces back.
            val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info)
                info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
            } ?: 0
            rotation = info.orientation.toFloat()
            val opened = Camera.open(id)
            opened.setDisplayOrientation(info.orientation)
            opened.setPreviewDisplay(holder)
            opened.setPreviewCallback(this)
            opened.startPreview()
            camera = opened
            listener.onCameraConnectOk()
        } catch (e: Exception) {
            listener.onCameraConnectError(e.toString())
        }
    }

    override fun release() {
        // The callback is removed first, so no frame arrives while the camera is stopped and
        // released.
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    override fun turnFlashLigthOn() {
        if (setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)) listener.onFlashLigthOn()
    }

    override fun turnFlashLigthOff() {
        if (setFlashMode(Camera.Parameters.FLASH_MODE_OFF)) listener.onFlashLigthOff()
    }

    private fun setFlashMode(mode: String): Boolean {
        val parameters = camera?.parameters ?: return false
        // supportedFlashModes is null on a camera without flash, and that also counts as
        // unsupported.
        if (parameters.supportedFlashModes?.contains(mode) != true) return false
        parameters.flashMode = mode
        camera?.parameters = parameters
        return true
    }

    override fun onPreviewFrame(data: ByteArray?, previewCamera: Camera?) {
        val size = previewCamera?.parameters?.previewSize ?: return
        if (data == null) return
        val jpeg = ByteArrayOutputStream()
        // Each NV21 frame is compressed to JPEG at quality 90 and decoded back, which yields a
        // Bitmap from the camera's YUV data.
        YuvImage(data, ImageFormat.NV21, size.width, size.height, null).compressToJpeg(Rect(0, 0, size.width, size.height), 90, jpeg)
        listener.onUpdatePreview(BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()), rotation)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        openCamera(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        release()
    }
}
