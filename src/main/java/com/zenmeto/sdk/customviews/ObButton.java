/*
 * Restyles a button when it is constructed. It takes the first drawable of the button's state-list
 * background and recolors that drawable's fill and stroke from theme attributes through Util. It
 * then installs that drawable as the only background and sets a themed text color.
 */
package com.zenmeto.sdk.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.zenmeto.R;
import com.zenmeto.sdk.utils.Util;

/**
 * PrimaryButton.
 *
 * Autocustom button with primaryButton styles.
 */
public class ObButton extends AppCompatButton {

    public ObButton(Context context) {
        super(context);
        init();
    }

    public ObButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Set default styles of the button.
     */
    public void init() {

        // The background must be a StateListDrawable whose first child is a GradientDrawable, or a
        // ClassCastException is thrown. After init runs, the background is that single
        // GradientDrawable.
        final StateListDrawable stateListDrawable = (StateListDrawable) getBackground();

        final Object o = stateListDrawable.getConstantState();
        if (o == null) {
            // Without a constant state the children can't be reached, so the inflated background
            // is left as it is.
            return;
        }

        final DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) o;
        final Drawable[] children = drawableContainerState.getChildren();
        // Only the first state's drawable is kept, so the list's other states no longer show.
        final GradientDrawable gradientDrawable = (GradientDrawable) children[0];
        gradientDrawable.setColor(Util.getColorAttribute(getContext(), R.attr.colorButtonNormal));
        gradientDrawable.setStroke(Util.getDimenAttributeInPixels(getContext(),
                R.dimen.zenmeto_primary_button_stroke_width),
                Util.getColorAttribute(getContext(),
                        R.attr.colorButtonStroke));
        setBackground(gradientDrawable);
        setBackgroundDrawable(gradientDrawable);
        setTextColor(Util.getColorAttribute(getContext(), R.attr.colorTextButtonEnabled));
    }
}
