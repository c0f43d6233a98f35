/*
 * Keeps a lock-guarded set of Graphic objects and redraws them over the camera preview with scale
 * factors derived from the preview size. add, remove, clear and setCameraInfo change state under
 * mLock and then call postInvalidate, so they may be called off the UI thread. onDraw computes a
 * one-time offset and the scale factors under the same lock, then each Graphic maps preview
 * coordinates through scaleX and scaleY.
 */
package com.zenmeto.onboarding.facial.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs

class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val mLock = Any()
    private var mPreviewWidth = 0
    private var mWidthScaleFactor = 1.0f
    private var mPreviewHeight = 0
    private var mHeightScaleFactor = 1.0f
    /**
     * As a HashSet, an equal graphic is held only once and the drawing order is not defined.
     */
    private val mGraphics: MutableSet<Graphic> = HashSet()
    private var offsetX = 0
    private var offsetY = 0

    fun clear() {
        synchronized(mLock) { mGraphics.clear() }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(mLock) { mGraphics.add(graphic) }
        postInvalidate()
    }

    fun remove(graphic: Graphic?) {
        synchronized(mLock) { mGraphics.remove(graphic) }
        postInvalidate()
    }

    /**
     * Leaves existing offsets untouched; onDraw fills them in while they are zero.
     */
    fun setCameraInfo(previewWidth: Int, previewHeight: Int, facing: Int) {
        synchronized(mLock) {
            mPreviewWidth = previewWidth
            mPreviewHeight = previewHeight
        }
        postInvalidate()
    }

    fun setCameraInfo(offsetX: Int, offsetY: Int, previewWidth: Int, previewHeight: Int, facing: Int) {
        synchronized(mLock) {
            this.offsetX = offsetX
            this.offsetY = offsetY
            mPreviewWidth = previewWidth
            mPreviewHeight = previewHeight
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(mLock) {
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                val previewRatio = mPreviewHeight.toFloat() / mPreviewWidth.toFloat()
                val canvasRatio = canvas.height.toFloat() / canvas.width.toFloat()

                val ratioDifference = abs(canvasRatio - previewRatio)
                // Offsets are computed only while zero, so the first draw fixes them. Canvas
                // 1080x1920, preview 480x640: offsetY = 1920 - 1080*640/480 = 480, width scale
                // 1080/480 = 2.25, height scale (1920-480)/640 = 2.25.
                if (canvas.height > canvas.width && offsetY == 0) {
                    offsetY = canvas.height - (canvas.width * mPreviewHeight / mPreviewWidth)
                } else if (canvas.height < canvas.width && offsetX == 0){
                    offsetX = canvas.width - (canvas.height * mPreviewWidth / mPreviewHeight)
                }
                // The width factor ignores offsetX, while the height factor uses only the space
                // left after offsetY.
                mWidthScaleFactor = canvas.width.toFloat() / mPreviewWidth.toFloat()
                mHeightScaleFactor =
                    (canvas.height - offsetY).toFloat() / mPreviewHeight.toFloat()
            }
            // Drawing runs under mLock, so a Graphic's draw must not add or remove graphics, or
            // the iteration throws ConcurrentModificationException.
            for (graphic in mGraphics) {
                graphic.draw(canvas)
            }
        }
    }

    abstract class Graphic(private val mOverlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)
        fun scaleX(horizontal: Float): Float {
            return horizontal * mOverlay.mWidthScaleFactor
        }

        fun scaleY(vertical: Float): Float {
            return vertical * mOverlay.mHeightScaleFactor
        }

        /**
         * Only scaling is applied; subclasses read the offsets through getOffsetX and getOffsetY
         * when they need them.
         */
        fun translateX(x: Float): Float {
            return scaleX(x)
        }

        fun translateY(y: Float): Float {
            return scaleY(y)
        }

        fun translateRect(inputRect: RectF): RectF {
            val outputRect = RectF()
            outputRect.left = translateX(inputRect.left)
            outputRect.top = translateY(inputRect.top)
            outputRect.right = translateX(inputRect.right)
            outputRect.bottom = translateY(inputRect.bottom)
            return outputRect
        }

        fun postInvalidate() {
            mOverlay.postInvalidate()
        }

        fun getOffsetX(): Int {
            return mOverlay.offsetX
        }

        fun getOffsetY(): Int {
            return mOverlay.offsetY
        }

    }
}
