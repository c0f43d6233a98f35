package com.zenmeto.sdk.cardio;

import android.graphics.Rect;

/**
 * Told of a machine readable zone whose check digits hold: its lines, where it is in the frame and its format.
 */
public interface MrzListener {

    void onMRZValidate(MrzLines lines, Rect boundingBox, MrzFormat format);
}
