/*
 * Draws a dark translucent overlay over the whole view, cuts one or two rounded windows through it
 * and outlines them. onMeasure caches the view size, and each onDraw recomputes the windows from
 * that size, reusing the same points, rectangles and paints. setColorStoke and setScanDni change
 * the stroke color or the second-window flag, then invalidate so the next onDraw uses them.
 */
package com.zenmeto.sdk.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zenmeto.R;

public class MaskCamera extends View {

    private int height = 0;
    private int width = 0;

    private Point topLeft = new Point(0, 0);
    private Point bottomRight = new Point(0, 0);

    private RectF maskRect = new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    private RectF fullRect;

    private Paint maskPaint;
    private Paint borderPaint;
    private PorterDuffXfermode clearXfermode;

    private boolean scanDni;
    private Integer colorStroke;

    public MaskCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        fullRect = new RectF(0, 0, width, height);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
        scanDni = false;
        // Resolves colorPrimary through the context's theme. If it isn't found, getColor falls
        // back to 0, a fully transparent color.
        TypedArray mytypedarray = context.obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.colorPrimary});
        colorStroke = mytypedarray.getColor(0, 0);
        mytypedarray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int radius = 20;
        // For a 1000x1500 view, margin, marginTop and marginBottom are 100, 100 and 375, so the
        // window spans (100,100) to (900,1125).
        int margin = width / 10;
        int marginTop = height / 15;
        int marginBottom = height / 4;

        topLeft.set(margin, marginTop);
        bottomRight.set(width - margin, height - marginBottom);
        maskRect.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        fullRect.set(0, 0, width, height);

        // reset paint
        maskPaint.reset();
        maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        borderPaint.reset();
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(12f);
        borderPaint.setColor(colorStroke);
        borderPaint.setStyle(Paint.Style.STROKE);

        maskPaint.setColor(getResources().getColor(android.R.color.black));

        // make mask
        maskPaint.setAlpha(175);
        canvas.drawRect(fullRect, maskPaint);      // draw back

        maskPaint.setXfermode(clearXfermode);      // clear mask
        maskPaint.setColor(Color.TRANSPARENT);
        // With SRC_OUT and a transparent source, the pixels under the shape become transparent,
        // which opens the window in the dark layer.
        canvas.drawRoundRect(maskRect, radius, radius, maskPaint);    // clear the shape

        // draw borders
        canvas.drawRoundRect(maskRect, radius, radius, borderPaint);

        if (scanDni) {
            // second window below the first one, with a 1.57 width/height ratio
            topLeft.set(width / 4, height - marginBottom + 10 - (int) ((width - width / 4 * 2) / 1.57));
            bottomRight.set(width - width / 4, height - marginBottom + 10);
            maskRect.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);

            // maskPaint still carries the clear xfermode, so this clears the second window the
            // same way as the first.
            canvas.drawRoundRect(maskRect, radius, radius, maskPaint);    // clear the shape

            // draw borders
            canvas.drawRoundRect(maskRect, radius, radius, borderPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeaSpec, int getHeightMeaSpec) {
            width = MeasureSpec.getSize(widthMeaSpec);
            height = MeasureSpec.getSize(getHeightMeaSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeaSpec, getHeightMeaSpec);
    }


    /**
     * @param color      Set stroke color
     * @param isResource Set int of resource color
     */
    public void setColorStoke(Integer color, boolean isResource) {
        if (maskPaint != null) {
            if (isResource) {
                TypedValue typedValue = new TypedValue();
                // When isResource is true, color is a theme attribute id resolved here, not a
                // color value.
                TypedArray typedArray = getContext().obtainStyledAttributes(typedValue.data, new int[]{color});
                colorStroke = typedArray.getColor(0, 0);
                typedArray.recycle();
            } else {
                colorStroke = color;
            }
            // borderPaint takes colorStroke at the start of each onDraw, so invalidating is enough
            // to apply the new color.
            invalidate();
        }
    }

    public void setScanDni(boolean isNFCTime) {
        this.scanDni = isNFCTime;
        invalidate();
    }

}
