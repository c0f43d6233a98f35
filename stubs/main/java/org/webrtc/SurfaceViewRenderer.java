// Stand-in for the WebRTC media engine's SurfaceView renderer (org.webrtc, old 1.0 API); there is no GL on this JVM.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that takes a track's frames. It keeps the last frame's size and the frames count,
 * and tells its RendererEvents of the first frame and of each change of resolution.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

    private RendererEvents events;
    private boolean initialized;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private long framesRendered;

    private interface RendererEvents extends RendererCommon.RendererEvents {
    }

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, final RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
        events = rendererEvents == null ? null : new RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                rendererEvents.onFirstFrameRendered();
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                rendererEvents.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
            }
        };
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public synchronized long getFramesRendered() {
        return framesRendered;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        RendererEvents listener;
        boolean first;
        boolean changed;
        synchronized (this) {
            if (!initialized) {
                VideoRenderer.renderFrameDone(frame);
                return;
            }
            first = framesRendered == 0;
            changed = frame.width != frameWidth || frame.height != frameHeight || frame.rotationDegree != frameRotation;
            frameWidth = frame.width;
            frameHeight = frame.height;
            frameRotation = frame.rotationDegree;
            framesRendered++;
            listener = events;
        }
        VideoRenderer.renderFrameDone(frame);
        if (listener != null) {
            if (first) {
                listener.onFirstFrameRendered();
            }
            if (changed) {
                listener.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
            }
        }
    }

    public synchronized void release() {
        initialized = false;
        events = null;
    }
}
