// Stand-in for the WebRTC media engine's video source (org.webrtc, old 1.0 and newer API).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes a capturer's frames, remembers their size and count, and passes them to its tracks. */
public class VideoSource {

    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int width;
    private volatile int height;
    private volatile long frames;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            width = frame.getRotatedWidth();
            height = frame.getRotatedHeight();
            frames++;
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    long frames() {
        return frames;
    }

    public void dispose() {
        tracks.clear();
    }
}
