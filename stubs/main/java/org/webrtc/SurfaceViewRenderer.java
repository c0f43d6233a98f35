// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a view showing a video track; keeps the size of the last frame it was handed.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private RendererCommon.RendererEvents events;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public void setEnableHardwareScaler(boolean enabled) {}

    @Override
    public void onFrame(VideoFrame frame) {
        boolean first = frameWidth == 0;
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
        if (events != null) {
            if (first) events.onFirstFrameRendered();
            events.onFrameResolutionChanged(frameWidth, frameHeight, frame.getRotation());
        }
    }

    public int getFrameWidth() { return frameWidth; }
    public int getFrameHeight() { return frameHeight; }

    public void clearImage() {
        frameWidth = 0;
        frameHeight = 0;
    }

    public void release() {
        events = null;
    }
}
