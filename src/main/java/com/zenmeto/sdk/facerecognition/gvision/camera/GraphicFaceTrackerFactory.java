/*
 * One FaceTracker and one FaceGraphic are made for each tracked face; the tracker owns its
 * graphic, adding it to the overlay when the face appears and removing it when the face goes
 * missing or its tracking ends. Each update finds the frame's image through the actions object by
 * the id in the detections' frame metadata, reports the result through the event, and then removes
 * that frame.
 */
package com.zenmeto.sdk.facerecognition.gvision.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.YuvImage;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.zenmeto.sdk.listeners.FaceDetectEvent;
import com.zenmeto.sdk.listeners.GraphicFaceTrakerActions;
import com.zenmeto.sdk.model.Logger;

/**
 * Makes a tracker for each face the detector finds. A tracker draws its face's box on the overlay;
 * when its frame holds exactly one face the frame's image is handed to the FaceDetectEvent as the
 * capture, when it holds more the event hears of several faces. The frame is dropped either way.
 */
public class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {

    private static final String TAG = GraphicFaceTrackerFactory.class.getSimpleName();

    private final GraphicOverlay overlay;
    private final FaceDetectEvent event;
    private final GraphicFaceTrakerActions actions;

    public GraphicFaceTrackerFactory(GraphicOverlay overlay, FaceDetectEvent event, GraphicFaceTrakerActions actions) {
        this.overlay = overlay;
        this.event = event;
        this.actions = actions;
    }

    @Override
    public Tracker<Face> create(Face face) {
        // The face argument is not used; the tracker receives its face later, through onNewItem
        // and onUpdate.
        return new FaceTracker();
    }

    /** The box of one face on the overlay. */
    private class FaceGraphic extends GraphicOverlay.Graphic {

        private final Paint paint = new Paint();
        /**
         * Volatile because onUpdate writes it from the detector's callbacks while draw reads it
         * whenever the overlay is drawn.
         */
        private volatile Face face;

        FaceGraphic() {
            super(overlay);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
        }

        void update(Face face) {
            this.face = face;
            postInvalidate2();
        }

        @Override
        public void draw(Canvas canvas) {
            // Read once into a local so that one draw uses a single face even if update runs
            // meanwhile; it stays null until the first update.
            Face shown = face;
            if (shown == null) {
                return;
            }
            float left = translateX(shown.getPosition().x);
            float top = translateY(shown.getPosition().y);
            // The near corner is the face position through translateX and translateY; the far
            // corner adds the face's width and height through scaleX and scaleY.
            canvas.drawRect(left, top, left + scaleX(shown.getWidth()), top + scaleY(shown.getHeight()), paint);
        }
    }

    private class FaceTracker extends Tracker<Face> {

        private FaceGraphic graphic;

        @Override
        public void onNewItem(int id, Face face) {
            // Made even when there is no overlay, so onUpdate always has a graphic to update.
            graphic = new FaceGraphic();
            if (overlay != null) {
                overlay.addGraphic(graphic);
            }
        }

        @Override
        public void onUpdate(Detector.Detections<Face> detections, Face face) {
            graphic.update(face);
            int frameId = detections.getFrameMetadata().getId();
            try {
                // With two faces in frame 7, each of the two trackers reports several faces and
                // removes frame 7, and no image is handed on.
                if (detections.getDetectedItems().size() > 1) {
                    event.onDectectMultiFaces();
                } else {
                    // Null when the frame was already removed or never kept; no capture is
                    // reported in that case.
                    YuvImage image = actions.getFrame(frameId);
                    if (image != null) {
                        event.onSuccessFaceDetection(image);
                    }
                }
            } catch (Exception e) {
                Logger.getInstance().error(TAG, e.toString());
            }
            // Placed after the try so the frame is dropped even when the lookup or the event
            // throws.
            actions.removeFrame(frameId);
        }

        @Override
        public void onMissing(Detector.Detections<Face> detections) {
            if (overlay != null) {
                // Removes the box while the face is absent from the current frame.
                overlay.removeGraphic(graphic);
            }
        }

        @Override
        public void onDone() {
            if (overlay != null) {
                // Tracking of this face has ended, so its box leaves the overlay.
                overlay.removeGraphic(graphic);
            }
        }
    }
}
