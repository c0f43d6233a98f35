// Stand-in for the WebRTC media engine's video track (org.webrtc, old 1.0 API).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A video track: each frame of its source goes, as its own I420 copy, to every renderer and sink. */
public class VideoTrack extends MediaStreamTrack {

    /** Takes the track's frames inside the engine (a peer connection sending them). */
    interface Sink {
        void onFrame(VideoRenderer.I420Frame frame);
    }

    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    private final List<Sink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        source.addTrack(this);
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

    void addSink(Sink sink) {
        sinks.add(sink);
    }

    void removeSink(Sink sink) {
        sinks.remove(sink);
    }

    void deliver(byte[] nv21, int width, int height, int rotation) {
        if (!enabled()) {
            return;
        }
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(VideoRenderer.I420Frame.fromNv21(nv21, width, height, rotation));
        }
        for (Sink sink : sinks) {
            sink.onFrame(VideoRenderer.I420Frame.fromNv21(nv21, width, height, rotation));
        }
    }
}
