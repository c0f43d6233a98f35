// Stand-in for the WebRTC media engine's frame renderer (org.webrtc, old 1.0 API with I420Frame), whose native code cannot load on this JVM.
package org.webrtc;

import java.nio.ByteBuffer;

/** Hands each frame of a video track to its Callbacks. */
public class VideoRenderer {

    /** A YUV 4:2:0 frame in three planes (Y, U, V) with their strides. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public final boolean yuvFrame;
        public int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes,
                         long nativeFramePointer) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
            this.yuvFrame = true;
        }

        public int rotatedWidth() {
            return rotationDegree % 180 == 0 ? width : height;
        }

        public int rotatedHeight() {
            return rotationDegree % 180 == 0 ? height : width;
        }

        /** Bytes the three planes hold. */
        int byteCount() {
            int count = 0;
            for (ByteBuffer plane : yuvPlanes) {
                count += plane.capacity();
            }
            return count;
        }

        /** A frame of I420 planes made from a track's frame; null for a buffer that is not NV21 (none is here). */
        static I420Frame of(VideoFrame frame) {
            if (!(frame.getBuffer() instanceof NV21Buffer)) {
                return null;
            }
            NV21Buffer buffer = (NV21Buffer) frame.getBuffer();
            return fromNv21(buffer.getData(), buffer.getWidth(), buffer.getHeight(), frame.getRotation());
        }

        /** A frame of I420 planes made from an NV21 picture (Y plane, then interleaved V and U). */
        static I420Frame fromNv21(byte[] nv21, int width, int height, int rotation) {
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            ByteBuffer y = ByteBuffer.allocate(width * height);
            y.put(nv21, 0, width * height);
            ByteBuffer u = ByteBuffer.allocate(chromaWidth * chromaHeight);
            ByteBuffer v = ByteBuffer.allocate(chromaWidth * chromaHeight);
            int offset = width * height;
            for (int i = 0; i < chromaWidth * chromaHeight && offset + 2 * i + 1 < nv21.length; i++) {
                v.put(nv21[offset + 2 * i]);
                u.put(nv21[offset + 2 * i + 1]);
            }
            y.rewind();
            u.rewind();
            v.rewind();
            return new I420Frame(width, height, rotation, new int[]{width, chromaWidth, chromaWidth},
                    new ByteBuffer[]{y, u, v}, 0);
        }
    }

    /** Receives the frames. */
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Tells the engine the frame is no longer in use. */
    public static void renderFrameDone(I420Frame frame) {
        frame.yuvPlanes = null;
    }

    public void dispose() {
    }
}
