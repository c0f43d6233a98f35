// Stand-in for the WebRTC media engine's factory (org.webrtc, old 1.0 and newer API), whose native library cannot load on this JVM.
package org.webrtc;

import android.content.Context;

/**
 * Makes peer connections, local streams, sources and tracks, once the engine is initialized for the
 * application (old API: initializeAndroidGlobals and the constructor; newer API: initialize and builder).
 */
public class PeerConnectionFactory {

    private static volatile Context applicationContext;

    /** Old API. */
    public static class Options {
    }

    /** Newer API: what initialize needs, the application. */
    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        public static class Builder {
            private final Context context;

            Builder(Context context) {
                this.context = context;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(context.getApplicationContext());
            }
        }
    }

    /** Old API: loads the engine for this application; false when it cannot run. */
    public static boolean initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
        applicationContext = context.getApplicationContext();
        return true;
    }

    /** Newer API: loads the engine for the options' application. */
    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
    }

    /** Newer API. */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(null);
        }
    }

    private boolean disposed;

    public PeerConnectionFactory(Options options) {
        if (applicationContext == null) {
            throw new IllegalStateException("PeerConnectionFactory is not initialized");
        }
    }

    private void checkAlive() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory disposed");
        }
    }

    /** Old API. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return createPeerConnection(configuration, observer);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        checkAlive();
        return new PeerConnection(configuration, observer);
    }

    /** Old API. */
    public MediaStream createLocalMediaStream(String label) {
        checkAlive();
        return new MediaStream(label);
    }

    /** Old API: the source takes the capturer's frames. */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = createVideoSource(capturer.isScreencast());
        capturer.initialize(SurfaceTextureHelper.create("VideoCapturerThread", null), applicationContext,
                source.getCapturerObserver());
        return source;
    }

    /** Newer API: the caller hands a capturer the source's observer. */
    public VideoSource createVideoSource(boolean isScreencast) {
        checkAlive();
        return new VideoSource();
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
