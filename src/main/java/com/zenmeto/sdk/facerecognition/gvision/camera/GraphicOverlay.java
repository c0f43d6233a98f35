package com.zenmeto.sdk.facerecognition.gvision.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.HashSet;
import java.util.Set;

/**
 * Custom view that renders a series of custom graphics.
 */
public class GraphicOverlay extends View {
    /**
     * Guards the camera size, facing, scales and graphics. onDraw holds it for the whole draw, so
     * the set cannot change mid-iteration from another thread.
     */
    private final Object lock = new Object();
    private int cameraWidth;
    private int cameraHeight;
    /**
     * Scales stay 1 until a nonzero camera size has been drawn once.
     */
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;

    /**
     * Treated as back-facing, with no mirroring, until setCameraInfo runs.
     */
    private int facing = CameraSource.CAMERA_FACING_BACK;
    /**
     * A HashSet gives no draw order, and adding the same graphic twice keeps one copy.
     */
    private Set<Graphic> graphics = new HashSet<Graphic>();

    /**
     * Constructor of the custom GraphicOverlay object
     *
     * @param context The aplication context
     * @param attrs   The attributes of the XML defined view
     */
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Base class for a graphic drawn on the overlay
     */
    public static abstract class Graphic {
        private GraphicOverlay overlay;

        /**
         * Class Constructor
         *
         * @param overlay The overlay the graphic is drawn on
         */
        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Method that draws the Graphic on the canvas
         *
         * @param canvas The canvas where the graphic will be drawn on top of
         */
        public abstract void draw(Canvas canvas);

        /**
         * Scales a horizontal value from the preview scale to the view scale
         *
         * @param horizontal The value to scale
         * @return The scaled value
         */
        public float scaleX(float horizontal) {
            // Example: preview width 480 on a 1080-wide canvas gives widthScale 2.25, so x = 100
            // maps to 225.
            return horizontal * overlay.widthScale;
        }

        /**
         * Scales a vertical value from the preview scale to the view scale
         *
         * @param vertical The value to scale
         * @return The scaled value
         */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScale;
        }

        /**
         * Translates the x coordinate from the preview's coordinate system to the view's coordinate system.
         * For the front facing camera the coordinate is mirrored horizontally.
         *
         * @param x The x value to translate
         * @return The translated value
         */
        public float translateX(float x) {
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
                // Mirrors for the front camera. In a 1080-wide view, x = 100 maps to 1080 - 225 =
                // 855.
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        /**
         * Translates the y coordinate from the preview's coordinate system to the view's coordinate system.
         * @param y The y value to translate
         * @return The translated value
         */
        public float translateY(float y) {
            return scaleY(y);
        }

        /**
         * Posts an invalidate() to the overlay so that it is redrawn
         */
        public void postInvalidate2() {
            // postInvalidate can be called from a non-UI thread.
            overlay.postInvalidate();
        }
    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clearGraphics() {
        synchronized (lock) {
            graphics.clear();
        }
        // The redraw is posted after the lock is released.
        postInvalidate();
    }

    /**
     * Adds a graphic to the overlay.
     *
     * @param graphic A graphic to add
     */
    public void addGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Removes a graphic from the overlay.
     *
     * @param graphic A graphic to remove from the overlay
     */
    public void removeGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform image coordinates later
     * @param previewWidth
     * @param previewHeight
     * @param facing
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.cameraWidth = previewWidth;
            this.cameraHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    /**
     * Draws the overlay with its associated graphic objects
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // A zero size keeps the previous scales and avoids dividing by zero.
            if ((cameraWidth != 0) && (cameraHeight != 0)) {
                // Recomputed on each draw. A 1080x1440 canvas over a 480x640 preview gives 2.25 on
                // both axes.
                widthScale = canvas.getWidth() / (float) cameraWidth;
                heightScale = canvas.getHeight() / (float) cameraHeight;
            }

            for (Graphic graphic : graphics) {
                // Runs with the lock held. Adding or removing graphics from draw would change the
                // set during iteration and throw ConcurrentModificationException, because the lock
                // is reentrant and does not block.
                graphic.draw(canvas);
            }
        }
    }
}
