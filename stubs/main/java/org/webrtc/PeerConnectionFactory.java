// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): makes peer connections, sources and tracks.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    private static volatile boolean initialized;

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public void dispose() {}
}
