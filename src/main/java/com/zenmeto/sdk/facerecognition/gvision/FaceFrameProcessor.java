package com.zenmeto.sdk.facerecognition.gvision;

import android.graphics.YuvImage;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands camera frames to the face detector one at a time, off the camera's thread, and keeps each
 * frame's image by its id until the detector's tracker takes or drops it. A frame arriving while
 * the detector is busy is dropped.
 */
public class FaceFrameProcessor {

    private final FaceDetector detector;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<Integer, YuvImage> frames = new ConcurrentHashMap<>();
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public FaceFrameProcessor(FaceDetector detector) {
        this.detector = detector;
    }

    public void addFrame(final int id, final Frame frame, YuvImage image) {
        if (executor.isShutdown() || !busy.compareAndSet(false, true)) {
            return;
        }
        frames.put(id, image);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    detector.receiveFrame(frame);
                } finally {
                    busy.set(false);
                }
            }
        });
    }

    /** The image of the frame with this id, or null once it was removed. */
    public YuvImage getFrame(int id) throws ExecutionException, InterruptedException {
        return frames.get(id);
    }

    public void removeFrame(int id) {
        frames.remove(id);
    }

    public void removeFrames() {
        frames.clear();
    }

    public void shutdown() {
        executor.shutdownNow();
        frames.clear();
    }

    public void releaseDetector() {
        detector.release();
    }
}
