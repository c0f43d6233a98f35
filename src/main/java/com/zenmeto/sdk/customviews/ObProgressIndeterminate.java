/*
 * Colors the rotating shape of a progress bar's indeterminate drawable with a top-to-bottom
 * gradient that ends in a given color. The sep_line_color resource is applied on construction.
 * setColor accepts either a color resource id or, when isResource is true, a theme attribute id.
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
import com.zenmeto.sdk.utils.Util;

public class ObProgressIndeterminate extends ProgressBar {

    private static final String TAG = "ObProgressIndeterminate";

    public ObProgressIndeterminate(Context context) {
        super(context);
        initColor();
    }

    public ObProgressIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColor();
    }

    public ObProgressIndeterminate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColor();
    }

    /**
     * Set default color of progress bar.
     */
    private void initColor() {
        setColor(R.color.sep_line_color, false);
    }

    /**
     * @param color      Color resource.
     * @param isResource to find if the color depends on a "Color Stye" attribute or normal resource color.
     */
    public void setColor(final int color, boolean isResource) {
        // The drawable must be a LayerDrawable whose android.R.id.progress layer is a
        // RotateDrawable wrapping a GradientDrawable. Any other type throws ClassCastException.
        final LayerDrawable layerDrawable = (LayerDrawable) getIndeterminateDrawable();
        final RotateDrawable buttonDrawable = (RotateDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
        final GradientDrawable shapeDrawable = (GradientDrawable) buttonDrawable.getDrawable();
        if (shapeDrawable != null) {
            try {
                shapeDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                // Three evenly spaced colors put stops at 0, 0.5 and 1. The top half therefore
                // stays transparent and the bottom half fades into the chosen color.
                shapeDrawable.setColors(new int[]{0, 0, isResource ? Util.getColorAttribute(getContext(), color) : getResources().getColor(color)});
            } catch (IndexOutOfBoundsException e) {
                // The error is only logged and not rethrown, so construction still completes.
                Logger.getInstance().error(TAG, e.toString());
            }
        }
    }
}
