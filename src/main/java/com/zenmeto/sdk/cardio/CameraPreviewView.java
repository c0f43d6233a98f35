/*
 * Lays out a single SurfaceView for the camera preview, sizing it to the preview's aspect ratio
 * and centring it in this group. onMeasure takes whatever size the parent offers. onLayout then
 * fits the surface inside that area, so the surface can fall short of one side but never exceeds
 * either.
 */
package com.zenmeto.sdk.cardio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the camera's preview surface, laid out at the preview's proportions (portrait: the
 * preview's width and height swapped) and centred in the view.
 */
public class CameraPreviewView extends ViewGroup {

    private final SurfaceView surfaceView;
    private final int previewWidth;
    private final int previewHeight;

    public CameraPreviewView(Context context, AttributeSet attrs, int previewWidth, int previewHeight) {
        super(context, attrs);
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    public View getSurfaceView() {
        return surfaceView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // portrait: the camera's landscape preview is shown turned, so its height is the view's width
        int shownWidth = previewHeight;
        int shownHeight = previewWidth;
        int childWidth = width;
        int childHeight = height;
        // With a zero preview dimension the surface simply fills the whole view.
        if (shownWidth > 0 && shownHeight > 0) {
            // Compares aspect ratios by cross-multiplying. A view that is relatively wider than
            // the shown preview gives the surface the full height; otherwise it gets the full
            // width. Example: a 1080x2000 view with a 1280x720 preview (shown as 720x1280):
            // 1080*1280 = 1382400 is not greater than 2000*720 = 1440000, so the surface is
            // 1080x1920 with top = (2000-1920)/2 = 40.
            if (width * shownHeight > height * shownWidth) {
                childHeight = height;
                childWidth = height * shownWidth / shownHeight;
            } else {
                childWidth = width;
                childHeight = width * shownHeight / shownWidth;
            }
        }
        int left = (width - childWidth) / 2;
        int top = (height - childHeight) / 2;
        surfaceView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        surfaceView.layout(left, top, left + childWidth, top + childHeight);
    }
}
