/*
 * On construction, fills the progress layer of a progress bar's progress drawable with the solid
 * sep_line_color resource.
 */
package com.zenmeto.sdk.customviews;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.zenmeto.R;
import com.zenmeto.sdk.model.Logger;

public class ObProgressPercent extends ProgressBar {

    private static final String TAG = "ObProgressPercent";

    public ObProgressPercent(Context context) {
        super(context);
        initColor();
    }

    public ObProgressPercent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColor();
    }

    public ObProgressPercent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColor();
    }

    /**
     * Set default color of progress bar.
     */
    private void initColor() {

        // The progress drawable must be a LayerDrawable whose android.R.id.progress layer is a
        // RotateDrawable wrapping a GradientDrawable, or a ClassCastException is thrown.
        final LayerDrawable layerDrawable = (LayerDrawable) getProgressDrawable();
        final RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
        final GradientDrawable shapeDrawable = (GradientDrawable) rotateDrawable.getDrawable();
        // A RotateDrawable with no inner drawable is skipped, which leaves the bar's colors
        // unchanged.
        if (shapeDrawable != null) {
            try {
                shapeDrawable.setColor(getResources().getColor(R.color.sep_line_color));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                // Failures while coloring are logged instead of thrown, so the view is still
                // created.
                Logger.getInstance().error(TAG, e.toString());
            }
        }
    }
}
