package com.zenmeto.sdk.cardio;

/**
 * A row of the step lists of the start and finish screens: the workflow step's code, its icon and text.
 */
public class Step {

    private final int code;
    private final int iconRes;
    private final String text;

    public Step(int code, int iconRes, String text) {
        this.code = code;
        this.iconRes = iconRes;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getText() {
        return text;
    }
}
