/*
 * The preview rect and the guide are set from outside, and onDraw shades the preview with the
 * guide cut out, strokes the guide and draws the MRZ line marks.
 */
package com.zenmeto.onboarding.mrz.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes

/**
 * Darkens the camera preview around the guide where the document goes and outlines the guide; the
 * band of the MRZ lines (three for TD1, two for TD3) is marked at the guide's foot.
 */
class OverlayMRZCapturerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val guide = RectF()
    private var previewRect = Rect()
    private var guideRotation = 0
    private var mrzType = MRZTypes.TD1
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f }
    /**
     * Black at alpha 140 of 255, so the preview stays visible through the shade.
     */
    private val shadePaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }

    /** The guide in this view's coordinates. */
    fun getCardGuidePositions(): RectF = RectF(guide)

    fun setGuideColor(color: Int) {
        guidePaint.color = color
        invalidate()
    }

    fun setMrzType(type: MRZTypes) {
        mrzType = type
        invalidate()
    }

    fun setCameraPreviewRect(rect: Rect) {
        // No redraw is requested here; the rect is used at the next draw.
        previewRect = rect
    }

    fun setGuideAndRotation(rect: Rect, rotation: Int) {
        guide.set(rect)
        guideRotation = rotation
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (guide.isEmpty) return
        val shade = Path().apply {
            // Even-odd fill turns the guide, which lies inside the preview rect, into a hole, so
            // only the area around it is shaded.
            fillType = Path.FillType.EVEN_ODD
            addRect(RectF(previewRect), Path.Direction.CW)
            addRect(guide, Path.Direction.CW)
        }
        canvas.drawPath(shade, shadePaint)
        canvas.drawRect(guide, guidePaint)
        val lines = if (mrzType == MRZTypes.TD1) 3 else 2
        val band = guide.height() * (if (mrzType == MRZTypes.TD1) 0.3f else 0.2f)
        for (i in 1..lines) {
            val y = guide.bottom - band + band * i / (lines + 1)
            canvas.drawLine(guide.left + 20f, y, guide.right - 20f, y, guidePaint)
        }
    }
}
