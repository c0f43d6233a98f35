// Stand-in for the WebRTC media engine's SurfaceView renderer (org.webrtc, old 1.0 and newer API); there is no GL on this JVM.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that takes a track's frames, as I420 frames (old API) or video frames (newer API),
 * once initialized. It keeps the last frame's size, and tells its RendererEvents of the first frame
 * and of each change of resolution; clearImage forgets the shown frame.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks, VideoSink {

    private RendererCommon.RendererEvents events;
    private boolean initialized;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private boolean shown;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
        events = rendererEvents;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        int width = frame.width;
        int height = frame.height;
        int rotation = frame.rotationDegree;
        VideoRenderer.renderFrameDone(frame);
        show(width, height, rotation);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        show(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
    }

    private void show(int width, int height, int rotation) {
        RendererCommon.RendererEvents listener;
        boolean first;
        boolean changed;
        synchronized (this) {
            if (!initialized) {
                return;
            }
            first = !shown;
            changed = first || width != frameWidth || height != frameHeight || rotation != frameRotation;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
            shown = true;
            listener = events;
        }
        if (listener != null) {
            if (first) {
                listener.onFirstFrameRendered();
            }
            if (changed) {
                listener.onFrameResolutionChanged(width, height, rotation);
            }
        }
    }

    /** The view shows no frame until the next one comes. */
    public synchronized void clearImage() {
        shown = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    public synchronized void release() {
        initialized = false;
        events = null;
    }
}
