package com.zenmeto.sdk.cardio;

import org.webrtc.VideoRenderer;

/**
 * A renderer that passes each frame on to its current target; with no target the frame is handed
 * straight back to the engine. The target can change while frames arrive.
 */
public class RtcEventsObserver implements VideoRenderer.Callbacks {

    private VideoRenderer.Callbacks target;

    public synchronized void setTarget(VideoRenderer.Callbacks target) {
        this.target = target;
    }

    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
        if (target == null) {
            VideoRenderer.renderFrameDone(frame);
            return;
        }
        target.renderFrame(frame);
    }
}
