package com.zenmeto.sdk.model;

import org.webrtc.VideoRenderer;

import java.nio.ByteBuffer;

/**
 * A copy of a rendered video frame (its three I420 planes, size and rotation), kept after the
 * renderer has handed the frame back to the engine.
 */
public class FrameData {

    private final int width;
    private final int height;
    private final int rotation;
    private final int[] strides;
    private final ByteBuffer[] planes;
    private int id;

    public FrameData(VideoRenderer.I420Frame frame) {
        width = frame.width;
        height = frame.height;
        rotation = frame.rotationDegree;
        strides = frame.yuvStrides == null ? null : frame.yuvStrides.clone();
        if (frame.yuvFrame && frame.yuvPlanes != null) {
            planes = new ByteBuffer[frame.yuvPlanes.length];
            for (int i = 0; i < planes.length; i++) {
                ByteBuffer source = frame.yuvPlanes[i].duplicate();
                source.rewind();
                planes[i] = ByteBuffer.allocate(source.remaining());
                planes[i].put(source);
                planes[i].rewind();
            }
        } else {
            planes = null;
        }
    }

    /** True for a YUV frame of a positive size whose planes were copied. */
    public boolean isValid() {
        return planes != null && planes.length == 3 && width > 0 && height > 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int[] getStrides() {
        return strides;
    }

    public ByteBuffer[] getPlanes() {
        return planes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
