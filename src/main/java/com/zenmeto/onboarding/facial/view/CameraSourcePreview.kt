/*
 * Sizes a hosted SurfaceView from a fixed 640x480 preview shape and tracks two flags, a start
 * request and surface availability. start(), onLayout() and the surface callback all funnel into
 * startIfReady(), which acts only when both flags are set and the CAMERA permission is granted, so
 * start() may come before or after the surface exists. getOptimalSize() briefly opens a camera
 * through openFrontCamera() to read its supported sizes.
 */
package com.zenmeto.onboarding.facial.view

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.ResourcesUtils
import com.zenmeto.onboarding.facial.entity.CustomFaceDetector
import java.io.IOException
import kotlin.math.abs

class CameraSourcePreview(private val mContext: Context , attrs: AttributeSet?) : ViewGroup(mContext, attrs) {
    private val mSurfaceView:SurfaceView = SurfaceView(mContext)
    /**
     * Set by start(); cleared by startIfReady() only once the surface exists and the permission is
     * granted, so a later layout or surface creation retries it.
     */
    private var mStartRequested:Boolean =false
    /**
     * Follows the surface's lifetime through SurfaceCallback.
     */
    private var mSurfaceAvailable:Boolean =false
    private var mOverlay:GraphicOverlay? = null
    var isCaptured:Boolean =false

    companion object{
        private const val TAG ="CameraSourcePreviewKotlin"
    }

    init {
        mSurfaceView.holder.addCallback(SurfaceCallback())
        addView(mSurfaceView)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    @Throws(IOException::class)
    fun start(overlay: GraphicOverlay?) {
        mOverlay = overlay
        mStartRequested = true
        startIfReady()
    }

    @Throws(IOException::class)
    private fun startIfReady() {
        // With the permission missing the method returns and the request stays pending.
        if (mStartRequested && mSurfaceAvailable) {
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            mStartRequested = false
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        // Fixed landscape shape, swapped to 480x640 in portrait so the ratio follows the screen
        // orientation.
        var width = 640
        var height = 480
        val previewWidth = width
        val previewHeight = height
        if (isPortraitMode()) {
            width = previewHeight
            height = previewWidth
        }
        // Fixed amounts are added to the right and bottom edges, so children can be laid out
        // larger than the view itself.
        val layoutWidth = right + 240
        val layoutHeight = bottom + 320
        var childWidth: Int
        var childHeight: Int
        // Fit to the width first, then to the height if too tall. Landscape, right=1920,
        // bottom=1080: box 2160x1400, childHeight 2160/640*480=1620 exceeds 1400, so
        // childHeight=1400 and childWidth=1400/480*640=1866.
        childWidth = layoutWidth
        childHeight = (layoutWidth / width.toFloat() * height).toInt()
        if (childHeight > layoutHeight) {
            childHeight = layoutHeight
            childWidth = (layoutHeight / height.toFloat() * width).toInt()
        }
        run {
            var i = 0
            val childCount = childCount
            while (i < childCount) {
                getChildAt(i).layout(0, 0, childWidth, childHeight)
                i++
            }
        }
        // Layout re-checks a request that was waiting on the surface or the permission.
        try {
            startIfReady()
        } catch (e: IOException) {
            ObCore.dobLog?.error(TAG, "Could not start camera source.$e")
        }
    }

    private fun isPortraitMode(): Boolean {
        val orientation = mContext.resources.configuration.orientation
        // Undefined and any other values count as landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true
        }

        ObCore.dobLog?.debug(TAG, "isPortraitMode returning false by default")
        return false
    }


    /**
     * Largest size within 0.2 of w/h and at most maxHeight wide; failing that, the size whose
     * height is nearest h under the same cap. For w=1280, h=720, 1920x1080 is too wide, so
     * 1280x720 wins. Returns null only when no size list is reported.
     */
    private fun getOptimalSize(w:Int, h:Int, preview:Boolean): Camera.Size? {
        val tmpCamera: Camera = openFrontCamera() //For now only front cameras are supported
        val parameters = tmpCamera.parameters
        var maxHeight = 1280
        val sizes: List<Camera.Size>?
        if (preview) {
            sizes = parameters.supportedPreviewSizes
        } else {
            sizes = parameters.supportedPictureSizes
            maxHeight = ResourcesUtils.getDimenAttributeInPixels(mContext, 1280)
        }
        // The size list has already been read, so the camera is released before the search.
        tmpCamera.release()
        val ASPECT_TOLERANCE = 0.2
        val targetRatio = w.toDouble() / h
        var optimalSize: Camera.Size? = null
        if (sizes == null) {
            return null
        }
        var result = 0
        for (size in sizes) {
            if (abs(size.width.toDouble() / size.height - targetRatio) > ASPECT_TOLERANCE) {
                continue
            }
            if (size.width * size.height > result && size.width <= maxHeight) {
                result = size.width * size.height
                optimalSize = size
            }
        }
        if (optimalSize == null) {
            ObCore.dobLog?.warning(TAG, "getOptimalSize(): optimal size not found")
            var minDiff =  Double.MAX_VALUE
            for (size in sizes) {
                if (abs(size.height - h).toDouble() < minDiff && size.width <= maxHeight) {
                    optimalSize = size
                    minDiff = abs(size.height - h).toDouble()
                }
            }
        }
        return optimalSize
    }


    /**
     * First front-facing camera by index, else the default one; the caller must release the
     * returned camera.
     */
    private fun openFrontCamera(): Camera {
        val info = Camera.CameraInfo()
        val cameraNum = Camera.getNumberOfCameras()
        var idx = 0
        while (idx < cameraNum) {
            Camera.getCameraInfo(idx, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return Camera.open(idx)
            }
            idx++
        }
        // No front camera found: fall back to the default camera
        return Camera.open()
    }


    fun createCameraSource(faceDetector: CustomFaceDetector?) {}

    fun release() {

    }


    private inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(surface: SurfaceHolder) {
            // Set before startIfReady so a pending start() can proceed now.
            mSurfaceAvailable = true
            try {
                startIfReady()
            } catch (e: IOException) {
                ObCore.dobLog?.error(TAG, "Could not start camera source.$e")
            }
        }

        override fun surfaceDestroyed(surface: SurfaceHolder) {
            // Start requests then wait for a new surface.
            mSurfaceAvailable = false
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        }
    }


}
