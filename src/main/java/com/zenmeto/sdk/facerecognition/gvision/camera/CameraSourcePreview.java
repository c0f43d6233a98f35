package com.zenmeto.sdk.facerecognition.gvision.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.face.FaceDetector;
import com.zenmeto.sdk.facerecognition.gvision.FaceFrameProcessor;
import com.zenmeto.sdk.listeners.FaceDetectEvent;
import com.zenmeto.sdk.listeners.GraphicFaceTrakerActions;
import com.zenmeto.sdk.model.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

/**
 * Custom view used to wrap around vision's {@link CameraSource} SurfaceView
 */
public class CameraSourcePreview extends ViewGroup implements GraphicFaceTrakerActions, Camera.PreviewCallback {

    private static final String TAG = "CameraSourcePreview";

    private Context context;

    private SurfaceView surfaceView;
    /**
     * The camera starts only once both flags are true. sourceReady is cleared after a start, so
     * later layout passes or surface callbacks do not start it again.
     */
    private boolean sourceReady;
    private boolean surfaceReady;

    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    private FaceDetector faceDetector;
    private FaceFrameProcessor processor;
    /**
     * Set by the caller through setCaptured. This class only stores and returns it.
     */
    private boolean captured = false;

    /**
     * Constructor of custom CameraSourcePreview View class
     *
     * @param context The application context
     * @param attrs   The view's attributes
     */
    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        sourceReady = false;
        surfaceReady = false;
        // The SurfaceView is the only child added here. Its surface callbacks drive surfaceReady.
        this.surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Method that checks the orientation of the view.
     *
     * @return Returns TRUE if the orientation is portrait
     */
    private boolean isPortraitMode() {
        int orientation = context.getResources().getConfiguration().orientation;

        // An undefined orientation falls through and is treated as landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }

        Logger.getInstance().debug(TAG, "isPortraitMode returning false by default");

        return false;
    }

    /**
     * Method that starts the processing of frames.
     *
     * @throws IOException
     */
    private void startIfReady() throws IOException {
        if (sourceReady && surfaceReady) {
            // Without camera permission this returns quietly and leaves both flags set, so the
            // next onLayout, surface creation or setCameraSource call tries again.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The preview size is read only after start. Before that, onLayout has to cope with a
            // null size.
            cameraSource.start(surfaceView.getHolder());

            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                // For example, a 640x480 preview gives min 480 and max 640, so in portrait the
                // overlay gets 480x640.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (isPortraitMode()) {
                    // Swap width and height sizes when in portrait, since it will be rotated by 90 degrees
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clearGraphics();
            }
            // The preview callback is installed after start, so the Camera read by reflection is
            // the one in use. If that field is still null, no callback is set and onPreviewFrame
            // never runs.
            setCameraCallback(cameraSource);
            // Cleared so a start happens once per setCameraSource call.
            sourceReady = false;
        }
    }

    /**
     * Sets the callback implementation to the vision API preview.
     * Gets the frames directly from it.
     * @param cameraSource The current camera source
     */
    private void setCameraCallback(CameraSource cameraSource) {
        // Takes the first field of CameraSource whose type is Camera and stops after it, whether
        // or not registering succeeded. setPreviewCallback replaces any callback already on that
        // camera.
        Field[] fields = CameraSource.class.getDeclaredFields();
        Camera camera;
        for (Field field : fields) {
            if (field.getType() == android.hardware.Camera.class) {
                field.setAccessible(true);
                try {
                    camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        camera.setPreviewCallback(this);
                    }
                } catch (IllegalAccessException e) {
                    // On failure the error is only printed, and no preview frames reach this view.
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Method that release the camera source and the processor of frames
     */
    public void release() {
        // processor exists only after setupDetector returned true.
        if (processor != null) {
            processor.shutdown();
            processor.removeFrames();
        }
        if (cameraSource != null) {
            cameraSource.release();
            // Cleared so stop and later calls skip the released source.
            cameraSource = null;
        }
    }

    /**
     * Method that stops the camera source
     */
    public void stop() {
        if (cameraSource != null) {
            // Stops the preview but keeps the source, so setCameraSource can start it again.
            // release frees it.
            cameraSource.stop();
        }
    }

    /**
     * Gets a camera preview frame
     * @param ts The id of the frame
     * @return Returns the camera preview frame with the given id
     * @throws ExecutionException
     * @throws InterruptedException
     */
    @Override
    public YuvImage getFrame(int ts) throws ExecutionException, InterruptedException {
        // ts is the id assigned in onPreviewFrame.
        return processor.getFrame(ts);
    }

    /**
     * Method provided by the Anroid API.
     * Stops the processor if the view is no longer displayed in the screen
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the processor is shut down here. The camera source is neither stopped nor released.
        if (processor != null) {
            processor.shutdown();
        }
    }

    /**
     * Method provided by the Android API.
     * Used to define how the view displays its children.
     * @param changed Indicates whether the size of the view has changed since the last time onLayout(boolean, int, int, int, int) was called.
     * @param left  Left position, relative to parent
     * @param top   Top position, relative to parent
     * @param right Right position, relative to parent
     * @param bottom    Bottom position, relative to parent
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A 4:3 default is used until the source reports a preview size.
        int width = 320;
        int height = 240;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }

        // Swap width and height sizes when in portrait, since it will be rotated 90 degrees
        if (isPortraitMode()) {
            int tmp = width;
            // noinspection SuspiciousNameCombination
            width = height;
            height = tmp;
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        // Computes height and width for potentially doing fit width.
        int childWidth = layoutWidth;
        // Fit width. Example: layout 1080 wide with a portrait preview of 480x640 gives a height
        // of 1080 / 480 * 640 = 1440.
        int childHeight = (int) (((float) layoutWidth / (float) width) * height);

        // If height is too tall using fit width, does fit height instead.
        if (childHeight > layoutHeight) {
            // If the layout is only 1200 high, height becomes 1200 and width becomes 1200 / 640 *
            // 480 = 900.
            childHeight = layoutHeight;
            childWidth = (int) (((float) layoutHeight / (float) height) * width);
        }

        for (int i = 0; i < getChildCount(); ++i) {
            // Every child is anchored at the top-left, not centered.
            getChildAt(i).layout(0, 0, childWidth, childHeight);
        }

        try {
            // Layout is one of the points that retries a pending start.
            startIfReady();
        } catch (IOException e) {
            Logger.getInstance().error(TAG, "Could not start camera source." + e);
        }
    }

    /**
     * Method provided by the camera API that receives the byte data of the frame.
     * @param data  The data of the picture.
     * @param camera    The camera object
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Size and format are read from the camera's current parameters on every frame.
        int w = camera.getParameters().getPreviewSize().width;
        int h = camera.getParameters().getPreviewSize().height;
        int frameFormat = camera.getParameters().getPreviewFormat();
        // Null strides make YuvImage compute them from the width and format.
        YuvImage newImage = new YuvImage(data, frameFormat, w, h, null);
        Long ts = System.currentTimeMillis();
        // Long.hashCode folds the millisecond timestamp into an int. Two frames in the same
        // millisecond get the same id.
        int id = ts.hashCode();
        // Requires the context to be an Activity. Any other context throws ClassCastException
        // here. The display's rotation in degrees, combined with the camera sensor orientation.
        int rotation = frameAngle(((Activity) context).getWindowManager().getDefaultDisplay().getRotation() * 90);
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

        // ByteBuffer.wrap does not copy, so the Frame reads the array returned by getYuvData.
        final Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.wrap(newImage.getYuvData()), w,
                        h, newImage.getYuvFormat())
                .setRotation(frameRotation)
                .setId(id)
                .setTimestampMillis(ts)
                .build();

        // The frame and its image are stored under the same id, so getFrame(id) can return the
        // image later.
        processor.addFrame(id, frame, newImage);
    }

    /**
     * Combines the display rotation with the sensor orientation of the camera in use.
     * @param degrees The display rotation in degrees
     * @return The rotation of the frame in degrees
     */
    private int frameAngle(int degrees) {
        if (cameraSource == null) {
            return degrees;
        }
        int facing = cameraSource.getCameraFacing();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return (info.orientation + degrees) % 360;
                }
                return (info.orientation - degrees + 360) % 360;
            }
        }
        return degrees;
    }

    /**
     * Method used to remove a frame from the internal processor if it has been analyzed.
     * @param ts
     */
    @Override
    public void removeFrame(int ts) {
        processor.removeFrame(ts);
    }

    /**
     * Method used to remove all frames from the internal processor.
     */
    @Override
    public void removeFrames() {
        processor.removeFrames();
    }

    /**
     * Setter for captured
     * @param captured
     */
    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    /**
     * Stops the face detector and the frames processor
     */
    @Override
    public void stopDetector() {
        processor.shutdown();
        processor.releaseDetector();
    }

    /**
     * Gets if the face has been captured
     * @return Returns true if the face has been captured
     */
    public boolean isCaptured() {
        return captured;
    }

    /**
     * Initializing the face detector
     * @param overlay Image Overlay instance that contains the rectangle info
     * @param fda Listener that handles the Face Detection Event
     * @return Return false if it has not been setup correctly
     */
    public boolean setupDetector(GraphicOverlay overlay, FaceDetectEvent fda) {
        // Detection is untracked, with all classifications, no landmarks and accurate mode, and it
        // reports every face, not just the most prominent one.
        faceDetector = new FaceDetector.Builder(context)
                .setTrackingEnabled(false)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                .setMode(FaceDetector.ACCURATE_MODE)
                .setProminentFaceOnly(false)
                .build();

        // Each detected face gets a tracker from the factory, which receives this view to fetch
        // and remove frames.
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
            // Returning here leaves processor null, so getFrame, removeFrame,
            // removeFrames and stopDetector must not be used.
            return false;
        }

        // The processor is created only once the detector is operational.
        processor = new FaceFrameProcessor(faceDetector);
        return true;
    }

    /**
     * Sets the camera source for its custom processing
     * @param cameraSource The camera source
     * @throws IOException
     */
    public void setCameraSource(CameraSource cameraSource) throws IOException {
        if (cameraSource == null) {
            // A null source stops the current one before the reference is dropped. It is not
            // released.
            stop();
        }

        this.cameraSource = cameraSource;

        if (cameraSource != null) {
            // Marks a pending start. The actual start waits until the surface exists.
            sourceReady = true;
            startIfReady();
        }
    }

    /**
     * Sets the image overlay to the view
     * @param overlay the images overlay
     * @throws IOException If the camera source could not be started
     */
    public void setOverlay(GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;
        // Passes the current source through again so the overlay gets the preview size and facing
        // when it starts.
        setCameraSource(cameraSource);
    }

    /**
     * Creates the camera source with some configuration values
     */
    public void createCameraSource() {
        // Uses the detector from setupDetector, so that must be called first. 640x480 is only a
        // request, so the actual size comes from getPreviewSize.
        cameraSource = new CameraSource.Builder(context, faceDetector)
                .setRequestedPreviewSize(640, 480) // requested preview size
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setRequestedFps(30.0f)
                .build();

    }

    /**
     * Implementation of the SurfaceHolder callback api.
     * Starts the camera source once the surface has been created.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Starts the camera now if a source is already waiting.
            surfaceReady = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Logger.getInstance().error(TAG, "Could not start camera source." + e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera is not stopped here. A new surface is needed before the next start.
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
