/*
 * Opening is asynchronous. connect hooks the texture view and opens the camera once its surface
 * exists. onOpened builds a preview session on that surface, and onConfigured starts the repeating
 * request and reports the connection. Every camera callback runs on the main-looper handler, so
 * the fields are touched on one thread. The flash calls reuse the stored request builder.
 */
package com.zenmeto.onboarding.mrz.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Surface
import android.view.TextureView

/**
 * The back camera through Camera2, previewed on [textureView]. Each frame the view shows is handed
 * on as the view shows it, upright, so the listener gets rotation 0.
 */
class Camera2PreviewImp(private val displayMetrics: DisplayMetrics, private val context: Context,
                        private val textureView: TextureView,
                        private val listener: CameraPreview.CameraPreviewListener) : CameraPreview, TextureView.SurfaceTextureListener {

    private val handler = Handler(Looper.getMainLooper())
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var request: CaptureRequest.Builder? = null
    /**
     * Set by release() and cleared by openCamera(); onOpened checks it because opening can finish
     * after the screen has released the camera.
     */
    private var released = false

    override fun connect() {
        textureView.surfaceTextureListener = this
        // An existing surface is not reported to the listener again, so the camera is opened here;
        // otherwise onSurfaceTextureAvailable opens it.
        if (textureView.isAvailable) openCamera()
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        released = false
        try {
            val id = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            }
            if (id == null) listener.onCameraConnectError("no back camera")
            else manager.openCamera(id, stateCallback, handler)
        } catch (e: Exception) {
            // A failure while listing or opening, such as a SecurityException without camera
            // permission, reaches the listener as a connect error.
            listener.onCameraConnectError(e.toString())
        }
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            if (released) {
                device.close()
                return
            }
            camera = device
            startPreview(device)
        }

        override fun onDisconnected(device: CameraDevice) {
            // Setting camera to null also makes a pending onConfigured skip the preview.
            device.close()
            camera = null
        }

        override fun onError(device: CameraDevice, error: Int) {
            device.close()
            camera = null
            listener.onCameraConnectError("camera error $error")
        }
    }

    private fun startPreview(device: CameraDevice) {
        val texture = textureView.surfaceTexture ?: return
        // The display's sides are swapped: on a 1080x2340 portrait display the buffer is
        // 2340x1080.
        texture.setDefaultBufferSize(displayMetrics.heightPixels, displayMetrics.widthPixels)
        val surface = Surface(texture)
        val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        builder.addTarget(surface)
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        request = builder
        device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(captureSession: CameraCaptureSession) {
                // A release() or a disconnect that came before the session was ready stops the
                // preview from starting.
                if (camera == null) return
                session = captureSession
                captureSession.setRepeatingRequest(builder.build(), null, handler)
                listener.onCameraConnectOk()
            }

            override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                listener.onCameraConnectError("camera session not configured")
            }
        }, handler)
    }

    override fun release() {
        released = true
        session?.close()
        session = null
        camera?.close()
        camera = null
    }

    override fun turnFlashLigthOn() {
        if (setFlashMode(CaptureRequest.FLASH_MODE_TORCH)) listener.onFlashLigthOn()
    }

    override fun turnFlashLigthOff() {
        if (setFlashMode(CaptureRequest.FLASH_MODE_OFF)) listener.onFlashLigthOff()
    }

    private fun setFlashMode(mode: Int): Boolean {
        // Before the session is configured there is nothing to change, so the flash calls return
        // false and the listener is not told.
        val captureSession = session ?: return false
        val builder = request ?: return false
        val device = camera ?: return false
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The torch is refused on a camera without flash; turning it off needs only a running
        // session.
        if (mode == CaptureRequest.FLASH_MODE_TORCH &&
            manager.getCameraCharacteristics(device.id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != true) return false
        // This is the preview's own builder, so autofocus and the target stay as they are; only
        // the flash mode changes in the new repeating request.
        builder.set(CaptureRequest.FLASH_MODE, mode)
        captureSession.setRepeatingRequest(builder.build(), null, handler)
        return true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        openCamera()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        release()
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera is
        // closed.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // A bitmap of the view is built on each update on the main thread; updates before the
        // session is set are not passed on.
        if (session != null) listener.onUpdatePreview(textureView.bitmap, 0f)
    }
}
