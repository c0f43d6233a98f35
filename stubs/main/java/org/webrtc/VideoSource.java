// Stand-in for the WebRTC media engine's video source (org.webrtc, old 1.0 API).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes a capturer's NV21 frames, makes I420 frames of them and hands them to its tracks. */
public class VideoSource implements VideoCapturer.CapturerObserver {

    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean started;

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        started = success;
    }

    @Override
    public void onCapturerStopped() {
        started = false;
    }

    @Override
    public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
        for (VideoTrack track : tracks) {
            track.deliver(data, width, height, rotation);
        }
    }

    public void dispose() {
        tracks.clear();
    }
}
