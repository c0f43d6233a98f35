// Stand-in for the WebRTC media engine's video track (org.webrtc, old 1.0 and newer API).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track: each frame of its source goes to every sink (newer API) and, as its own I420 copy,
 * to every renderer (old API).
 */
public class VideoTrack extends MediaStreamTrack {

    final VideoSource source;
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        source.tracks.add(this);
    }

    @Override
    public String kind() {
        return "video";
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
        for (VideoRenderer renderer : renderers) {
            VideoRenderer.I420Frame copy = VideoRenderer.I420Frame.of(frame);
            if (copy != null) {
                renderer.callbacks.renderFrame(copy);
            }
        }
    }
}
