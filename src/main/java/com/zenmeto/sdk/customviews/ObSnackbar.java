package com.zenmeto.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zenmeto.R;

/**
 * CustomSnackbar
 *
 * Clase para personalizar el snackbar
 */
public class ObSnackbar extends CoordinatorLayout {

    /**
     * Holds one Snackbar attached to this layout, with its content replaced by the ob_snackbar
     * layout of an icon and a message.
     */
    private ImageView iconView;
    private TextView messageView;

    private Snackbar snackbar;

    private Snackbar.SnackbarLayout snackbarLayout;

    public ObSnackbar(Context context) {
        super(context);
        setup();
    }

    public ObSnackbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ObSnackbar(Context context, AttributeSet attrs, int defTheme) {
        super(context, attrs, defTheme);
        setup();
    }

    /**
     * Setup of the variables of the snackbar and the view hierarchy.
     */
    private void setup() {
        // LENGTH_INDEFINITE keeps it shown until hide(), unless setTimeShow or enableAutoHide has
        // switched it to LENGTH_LONG.
        snackbar = Snackbar.make(this, "", Snackbar.LENGTH_INDEFINITE);
        snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        // This must come after snackbarLayout is assigned, since it paints that layout.
        setLayoutColor(getResources().getColor(R.color.red_fail));
        TextView text = snackbarLayout.findViewById(R.id.snackbar_text);
        // The default text is hidden before the inflater check, so it stays hidden even when the
        // custom layout is not added.
        text.setVisibility(View.INVISIBLE);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater != null){
            // Inflated without a parent, so the layout_* attributes on the layout's root are not
            // applied.
            View empView = layoutInflater.inflate(R.layout.ob_snackbar, null);
            iconView = empView.findViewById(R.id.icon_snackbar);
            messageView = empView.findViewById(R.id.text_snackbar);
            // All built-in children are removed so only the custom layout shows. If the inflater
            // is null, iconView and messageView stay null: setMessage then does nothing and
            // setIcon throws.
            snackbarLayout.removeAllViews();
            snackbarLayout.addView(empView,0);
            snackbarLayout.invalidate();
        }
    }

    /**setTimeShow
     *
     * Sets the display time of the Snackbar
     */
    public void setTimeShow() {
        if (snackbar != null) {
            snackbar.setDuration(Snackbar.LENGTH_LONG);
        }
    }

    /**enableAutoHide
     *
     * Enable the option to close the snackbar automatically
     */
    public void enableAutoHide() {
        if (snackbar != null) {
            snackbar.setDuration(Snackbar.LENGTH_LONG);
        }
    }

    /**setMessage
     *
     * Setter function to establish the message in the content of the snackbar
     */
    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * SetIcon
     *
     * Setter function for establishing the icon in the content of the snackbar
     */
    public void setIcon(int resource) {
        iconView.setImageResource(resource);
    }

    /**Hide
     *
     * Function for hidding the snackbar
     * */
    public void hide() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**show
     *
     * Function for showing the snackbar
     * */
    public void show() {
        if (snackbar != null) {
            snackbar.show();
        }
    }

    /**setLayoutColor
     *
     * Function for setting the layout color in the snackbar
     * @param color Color value (not a resource identifier)
     */
    public void setLayoutColor(int color) {
        snackbarLayout.setBackgroundColor(color);
    }

    /** Size of the message text, in the given TypedValue unit. */
    public void setTextHeight(int unit, float size) {
        if (messageView != null) {
            messageView.setTextSize(unit, size);
        }
    }

    /** Keeps the snackbar shown until hide(). */
    public void setIndefinite() {
        if (snackbar != null) {
            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        }
    }

}
