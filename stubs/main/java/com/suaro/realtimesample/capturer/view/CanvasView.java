// Stand-in for the realtimesample capturer module (com.suaro.realtimesample, not in the tree nor served): draws the
// face the capturer took in; while stopFaceTransmit is set, no face is taken in.
package com.suaro.realtimesample.capturer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class CanvasView extends View {

    private final Paint paint = new Paint();
    private volatile boolean stopFaceTransmit;
    private Rect face;
    private float scale = 1f;

    public CanvasView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(4f);
    }

    public boolean getStopFaceTransmit() { return stopFaceTransmit; }
    public void setStopFaceTransmit(boolean stop) { stopFaceTransmit = stop; }

    void setFace(Rect face, int frameWidth) {
        this.face = face;
        scale = getWidth() > 0 ? (float) getWidth() / frameWidth : 1f;
        postInvalidate();
    }

    public void redraw() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (face != null && !stopFaceTransmit) {
            canvas.drawRect(face.left * scale, face.top * scale, face.right * scale, face.bottom * scale, paint);
        }
    }
}
