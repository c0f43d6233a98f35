package com.zenmeto.sdk.facerecognition.webrtc.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.util.AttributeSet;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.face.FaceDetector;
import com.zenmeto.sdk.cardio.FrameConverter;
import com.zenmeto.sdk.facerecognition.gvision.FrameTracker;
import com.zenmeto.sdk.facerecognition.gvision.camera.GraphicFaceTrackerFactory;
import com.zenmeto.sdk.facerecognition.gvision.camera.GraphicOverlay;
import com.zenmeto.sdk.listeners.FaceDetectEvent;
import com.zenmeto.sdk.listeners.GraphicFaceTrakerActions;
import com.zenmeto.sdk.model.FrameData;
import com.zenmeto.sdk.model.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Custom view used to wrap around {@link org.webrtc.SurfaceViewRenderer} SurfaceView
 */
public class CameraPreview extends SurfaceViewRenderer implements GraphicFaceTrakerActions {

    /**
     * TAG
     */
    private static final String TAG = "CameraPreview";

    /**
     * Face detector object used to get in contact with the API
     */
    private FaceDetector faceDetector;

    /**
     * FrameTracker object that passes the frames to the face detector
     */
    private FrameTracker frameTracker;

    /**
     * Timestamp lock object that handles the access to the timestamp object
     */
    private final Object timestampLock = new Object();

    /**
     * Lock object that makes the interval check and the analysis of a frame a single step
     */
    private final Object analyzeLock = new Object();

    /**
     * Last timestamp that a preview frame has been analyzed
     */
    private long lastAnalyzedTs = 0L;

    /**
     * Threading pool object
     */
    private volatile ExecutorService executor = Executors.newFixedThreadPool(30);

    /**
     * Boolean that indicates the real-time preview has been captured.
     */
    private boolean captured;

    /**
     * Captured flag object used to lock the access to the captured flag
     */
    private final Object captureLock = new Object();

    /**
     * Frequency flag object used to lock the access to the frequency integer value
     */
    private final Object frequencyLock = new Object();

    /**
     * The application context
     */
    private Context context;

    /**
     * Minimum time in miliseconds between analyzed frames.
     */
    private int analyzeFrequency = 2000;

    /**
     * Getter for the analyzeFrequency member
     *
     * @return Returns the minimum time in miliseconds between analyzed frames
     */
    public int getAnalizeFrequency() {
        synchronized (frequencyLock) {
            return analyzeFrequency;
        }
    }

    /**
     * Getter for a camera preview frame
     *
     * @param ts The id of the frame
     * @return Returns the camera preview frame with the given id
     */
    @Override
    public YuvImage getFrame(int ts) {
        FrameData frameData;
        try {
            // frameTracker exists only after startFaceDetection returned true.
            frameData = frameTracker.getFrame(ts);
        } catch (ExecutionException | InterruptedException e) {
            Logger.getInstance().error(TAG, e.toString());
            // Returns null on failure or interruption, so callers must handle null.
            return null;
        }
        return FrameConverter.toYuvImage(frameData, ImageFormat.NV21);
    }

    /**
     * Getter of the last analyzed frame timestamp
     *
     * @return Returns the last analyzed frame timestamp
     */
    public long getLastAnalyzedTs() {
        synchronized (timestampLock) {
            return lastAnalyzedTs;
        }
    }

    /**
     * When the view is detached from its window,
     * the processor object is stopped
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        executor.shutdown();
        if (frameTracker != null) {
            this.frameTracker.shutdown();
        }
    }

    /**
     * When the view is attached to a window again,
     * the threading pool is recreated if it was shut down
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(30);
        }
    }

    /**
     * Passes the removeFrame call on to the frameTracker object
     *
     * @param ts The frame id
     */
    @Override
    public void removeFrame(int ts) {
        frameTracker.removeFrame(ts);
    }

    /**
     * Removes all queued frames from the frameTracker object
     */
    @Override
    public void removeFrames() {
        frameTracker.removeFrames();
    }

    /**
     * Renders the frame and, if enough time has passed since the
     * last analysis, analyzes it in the background.
     *
     * @param frame The frame coming from a camera preview
     */
    @Override
    public void renderFrame(final VideoRenderer.I420Frame frame) {
        // FrameData is built before the frame is handed to the renderer, so the background task
        // works only on FrameData.
        final FrameData frameData = new FrameData(frame);
        super.renderFrame(frame);
        // While the view is attached, every rendered frame submits a task. The time check runs
        // on a pool thread, not the render thread.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With a frequency of 2000 and the last analysis at 10000, frames are analyzed
                // from 12000 on. Earlier frames are dropped. The initial 0 lets the first frame
                // through.
                synchronized (analyzeLock) {
                    if (System.currentTimeMillis() - getLastAnalyzedTs() >= getAnalizeFrequency()) {
                        analyzeFrame(frameData);
                    }
                }
            }
        });
    }

    /**
     * Setter for the minimum time between frame analysis.
     * This method refreshes the analyzeFrequency in a safe way
     *
     * @param frequency The minimum time in miliseconds between analyzed frames
     */
    public void setAnalizeFrequency(int frequency) {
        synchronized (frequencyLock) {
            this.analyzeFrequency = frequency;
        }
    }

    /**
     * Setter of the captured member
     * This method sets the flag in a safe way
     *
     * @param captured The boolean value that defines if the picture has been captured
     */
    public void setCaptured(boolean captured) {
        synchronized (captureLock) {
            this.captured = captured;
        }
    }

    /**
     * Setter of the last analyzed frame timestamp.
     * This method refreshes the lastAnalyzedTs in a safe way
     *
     * @param lastAnalyzedTs The timestamp of the last analyzed frame
     */
    public void setLastAnalyzedTs(long lastAnalyzedTs) {
        synchronized (timestampLock) {
            this.lastAnalyzedTs = lastAnalyzedTs;
        }
    }

    /**
     * Method that stops the face detector and the frames processor
     */
    @Override
    public void stopDetector() {
        frameTracker.shutdown();
        frameTracker.releaseDetector();
    }

    public boolean isCaptured() {
        synchronized (captureLock) {
            return captured;
        }
    }

    /**
     * Custom constructor for the android view
     *
     * @param context The application context
     */
    public CameraPreview(Context context) {
        super(context);
        this.context = context;
        captured = false;
    }

    /**
     * Custom constructor for the android view, with the same parameters as the native view constructor
     *
     * @param context The application context
     * @param attrs   The xml defined attributes
     */
    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        captured = false;
    }

    /**
     * Analyzes the frame passed by the parameter using the Face Detector API
     *
     * @param frameData The Frame object data received from the camera.
     */
    private void analyzeFrame(FrameData frameData) {
        // Skipped when no detector exists, when the frame is invalid, or once a capture has been
        // flagged.
        if (faceDetector != null && (frameData.isValid() && !isCaptured())) {
            int w = frameData.getWidth();
            int h = frameData.getHeight();
            Long ts = System.currentTimeMillis();
            // Same-millisecond frames share an id, just as in the other preview.
            int id = ts.hashCode();
            int rotation = frameData.getRotation();
            int frameRotation = 0;

            // Any value not listed leaves frameRotation at 0.
            switch (rotation) {
                case -270:
                    frameRotation = Frame.ROTATION_90;
                    break;
                case -180:
                    frameRotation = Frame.ROTATION_180;
                    break;
                case -90:
                    frameRotation = Frame.ROTATION_270;
                    break;
                case 90:
                    frameRotation = Frame.ROTATION_90;
                    break;
                case 180:
                    frameRotation = Frame.ROTATION_180;
                    break;
                case 270:
                    frameRotation = Frame.ROTATION_270;
                    break;
            }

            // The id is stored in FrameData so the tracker entry and its data match.
            frameData.setId(id);

            final Frame frame = new Frame.Builder()
                    .setImageData(frameData.getPlanes()[0], w, h, ImageFormat.NV16)
                    .setRotation(frameRotation)
                    .setId(id)
                    .setTimestampMillis(ts)
                    .build();

            try {
                frameTracker.addFrame(id, frame, frameData);
                // The throttle counts from when a frame was queued. If queuing throws, the
                // timestamp is unchanged and the next frame is tried.
                setLastAnalyzedTs(System.currentTimeMillis());
            } catch (NullPointerException e) {
                // startFaceDetection can leave faceDetector set but frameTracker null when the detector
                // is not operational. That null ends up here.
                Logger.getInstance().error(TAG, e.toString());
            }
        }
    }

    /**
     * Builds the detector and the tracker factory. Returns false while the detector's native
     * dependencies are unavailable, leaving frameTracker null.
     */
    public boolean startFaceDetection(GraphicOverlay overlay, FaceDetectEvent fda) {
        faceDetector = new FaceDetector.Builder(context)
                .setTrackingEnabled(false)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                .setMode(FaceDetector.ACCURATE_MODE)
                .setProminentFaceOnly(false)
                .build();

        faceDetector.setProcessor(new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory(overlay, fda, this)).build());

        if (!faceDetector.isOperational()) {
            // Note: The first time that an app using face API is installed on a device, GMS will
            // download a native library to the device in order to do detection.  Usually this
            // completes before the app is run for the first time.  But if that download has not yet
            // completed, then the above call will not detect any faces.
            //
            // isOperational() can be used to check if the required native library is currently
            // available.  The detector will automatically become operational once the library
            // download completes on device.
            Logger.getInstance().error(TAG, "Face detector dependencies are not yet available.");
            return false;
        }

        // The tracker is created only once the detector is operational.
        frameTracker = new FrameTracker(faceDetector);
        return true;
    }
}
