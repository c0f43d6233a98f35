// Stand-in for the WebRTC media engine's factory (org.webrtc, old 1.0 API), whose native library cannot load on this JVM.
package org.webrtc;

import android.content.Context;

/** Makes peer connections, local streams, sources and tracks, once the engine is initialized. */
public class PeerConnectionFactory {

    private static volatile Context applicationContext;

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
    }

    /** Loads the engine for this application; false when it cannot run. */
    public static boolean initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
        applicationContext = context.getApplicationContext();
        return true;
    }

    private final Options options;
    private boolean disposed;

    public PeerConnectionFactory(Options options) {
        if (applicationContext == null) {
            throw new IllegalStateException("PeerConnectionFactory.initializeAndroidGlobals was not called");
        }
        this.options = options == null ? new Options() : options;
    }

    private void checkAlive() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory disposed");
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        checkAlive();
        return new PeerConnection(configuration, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkAlive();
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        checkAlive();
        VideoSource source = new VideoSource();
        capturer.initialize(applicationContext, source);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkAlive();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        return new AudioTrack(id);
    }

    public void dispose() {
        disposed = true;
    }
}
