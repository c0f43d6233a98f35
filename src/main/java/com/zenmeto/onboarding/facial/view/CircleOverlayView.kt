/*
 * Renders the dimmed frame with its oval window lazily into a bitmap and paints it over the
 * children on every draw. onMeasure records the spec sizes that drive the oval's geometry,
 * dispatchDraw rebuilds the bitmap when it is null, and onLayout and setColorStoke null it so the
 * next draw regenerates it with the current size and outline color.
 */
package com.zenmeto.onboarding.facial.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import com.zenmeto.R

/**
 * Draws a translucent black layer with a transparent oval cut out and a colored outline on top of its
 * children. The result is cached in a bitmap until the next layout.
 */
class CircleOverlayView : LinearLayout{
    /**
     * Cached frame; null means it is rebuilt before the next draw.
     */
    private var bitmap: Bitmap? = null
    var mHeight: Int = 0
    var mWidth: Int = 0

    /**
     * Outline color; each constructor reads R.attr.colorPrimary into it, defaulting to 0, and
     * recycles the TypedArray.
     */
    private var colorRect: Int = 0

    constructor(context: Context): super(context) {
        getContext().obtainStyledAttributes(TypedValue().data, intArrayOf(R.attr.colorPrimary)).apply {
            colorRect = this.getColor(0, 0)
        }.also {
            it.recycle()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        getContext().obtainStyledAttributes(TypedValue().data, intArrayOf(R.attr.colorPrimary)).apply {
            colorRect = this.getColor(0, 0)
        }.also {
            it.recycle()
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        getContext().obtainStyledAttributes(TypedValue().data, intArrayOf(R.attr.colorPrimary)).apply {
            colorRect = this.getColor(0, 0)
        }.also {
            it.recycle()
        }
    }



    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec)
        mHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(mWidth, mHeight)
        // super.onMeasure measures the children and sets the measured size again; mWidth and
        // mHeight keep the raw spec sizes used by createWindowFrame.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first so the bitmap covers them everywhere except the transparent
        // oval.
        super.dispatchDraw(canvas)
        if (bitmap == null) {
            createWindowFrame()
        }

        canvas.drawBitmap(bitmap!!, 0f, 0f, null)
    }

    protected fun createWindowFrame() {
        // Size comes from the laid-out width and height, which must both be positive or
        // createBitmap throws.
        bitmap = Bitmap.createBitmap(
            getWidth(), getHeight(),
            Bitmap.Config.ARGB_8888
        ) //Create a new image bitmap and attach a brand new canvas to it

        val canvas = Canvas(bitmap!!)
        // The oval spans 1/7 to 2/3 of the height, is height/1.25 wide and is centered. For
        // 1080x1400: top 200, bottom 934, height 734, width 587, side margin 246, so the oval
        // covers 246..834 by 200..934.
        val topMargin = mHeight / 7
        val bottomMargin = mHeight - mHeight / 3
        val height = bottomMargin - topMargin
        val sideMargin = (mWidth - (height / 1.25).toInt()) / 2
        val rightMargin = mWidth - sideMargin

        val stopEnd = Point(0, 0)
        val startEnd = Point(0, 0)

        var windowFrame: RectF =
            RectF(stopEnd.x.toFloat(), startEnd.y.toFloat(), stopEnd.x.toFloat(), startEnd.y.toFloat())
        var borderRect: RectF = RectF(0f,0f,mWidth.toFloat(), mHeight.toFloat())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val paint2 = Paint(Paint.ANTI_ALIAS_FLAG)

        stopEnd.set(sideMargin, topMargin)
        startEnd.set(rightMargin, bottomMargin)

        windowFrame = RectF(
            stopEnd.x.toFloat(),
            stopEnd.y.toFloat(),
            startEnd.x.toFloat(),
            startEnd.y.toFloat()
        ) //The rectangle of our screen area

        borderRect =  RectF(0f,0f,mWidth.toFloat(), mHeight.toFloat())
        //paint draws the outline of the oval
        paint.reset()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.strokeWidth = 12f
        paint.color = colorRect
        paint.style = Paint.Style.STROKE
        //paint2 dims the whole view with translucent black
        paint2.reset()
        paint2.flags = Paint.ANTI_ALIAS_FLAG
        paint2.color = resources.getColor(R.color.black)
        paint2.alpha = 175
        canvas.drawRect(borderRect,paint2 );

        // Cut a transparent oval hole into the dimmed background
        paint2.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint2.setColor(Color.TRANSPARENT);

        canvas.drawOval(windowFrame,paint2)
        // The outline is stroked after the cut so it stays visible around the window.
        canvas.drawOval(windowFrame, paint )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        bitmap = null //We need to recreate a bitmap, because parameters of a visible area have changed
    }


    fun setColorStoke(colorInt:Int ,colorByReference:Boolean){
        // When true, colorInt is an attribute id resolved the same way as colorPrimary; otherwise
        // it is used as the color itself.
        if (colorByReference) {
            getContext().obtainStyledAttributes(TypedValue().data, intArrayOf(colorInt)).apply {
                this@CircleOverlayView.colorRect = this.getColor(0, 0)
            }.also {
                it.recycle()
            }
        } else {
            colorRect = colorInt
        }
        // Dropping the cache and invalidating makes the next draw rebuild the frame in the new
        // color.
        bitmap = null
        invalidate()
    }

    override fun isInEditMode(): Boolean {
        return true
    }
}
