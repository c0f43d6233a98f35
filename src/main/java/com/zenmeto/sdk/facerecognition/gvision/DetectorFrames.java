package com.zenmeto.sdk.facerecognition.gvision;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands frames to the face detector one at a time, off the camera's thread, and keeps what each frame
 * came with (its image or data) by its id until the detector's tracker takes or drops it. A frame
 * arriving while the detector is busy is dropped.
 */
public class DetectorFrames<T> {

    private final FaceDetector detector;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<Integer, T> frames = new ConcurrentHashMap<>();
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public DetectorFrames(FaceDetector detector) {
        this.detector = detector;
    }

    public void addFrame(final int id, final Frame frame, T image) {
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

    /** What the frame with this id came with, or null once it was removed. */
    public T getFrame(int id) throws ExecutionException, InterruptedException {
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
