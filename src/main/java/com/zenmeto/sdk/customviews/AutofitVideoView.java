/*
 * Video view that sizes itself only from its parent's measure specs, replacing VideoView's own
 * measuring, so the video's dimensions play no part.
 */
package com.zenmeto.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * AutofFitVideoView
 *
 * VideoView custom to resize the video view
 */
public class AutofitVideoView extends VideoView {

    /**
     * Constructor Autofit Video View
     */
    public AutofitVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutofitVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutofitVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeaSpec, int getHeightMeaSpec) {
        // getDefaultSize takes the spec size under EXACTLY or AT_MOST and the suggested minimum
        // only under UNSPECIFIED, so a 1080x1920 exact spec measures 1080x1920 for any video.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeaSpec),
                getDefaultSize(getSuggestedMinimumHeight(), getHeightMeaSpec));
    }
}
