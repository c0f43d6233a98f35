package com.zenmeto.sdk.facerecognition.gvision;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;
import com.zenmeto.sdk.model.FrameData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * As FaceFrameProcessor, for video frames: hands them to the face detector one at a time and keeps
 * each frame's data by its id until the tracker takes or drops it; a frame arriving while the
 * detector is busy is dropped.
 */
public class FrameTracker {

    private final FaceDetector detector;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<Integer, FrameData> frames = new ConcurrentHashMap<>();
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public FrameTracker(FaceDetector detector) {
        this.detector = detector;
    }

    public void addFrame(final int id, final Frame frame, FrameData data) {
        if (executor.isShutdown() || !busy.compareAndSet(false, true)) {
            return;
        }
        frames.put(id, data);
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

    /** The data of the frame with this id, or null once it was removed. */
    public FrameData getFrame(int id) throws ExecutionException, InterruptedException {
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
