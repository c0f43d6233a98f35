// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a video track; hands its source's frames to its sinks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        source.tracks.add(this);
    }

    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void deliver(VideoFrame frame) {
        if (!enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }
}
