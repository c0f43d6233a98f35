/*
 * Drives one WebRTC peer connection in a fixed order: createPeerConnectionFactory, then
 * createPeerConnection with the room's signalling parameters, then offer or answer, remote
 * description and candidates, and finally close. Every public call queues a task on a
 * single-thread executor, so tasks run in call order and the engine fields are touched from that
 * thread; engine callbacks that change state post back to it. An error latch lets the first
 * failure reach events once and turns later tasks into no-ops, and remote ICE candidates are held
 * back until the descriptions are in place.
 */
package com.zenmeto.sdk.cardio;

import android.content.Context;

import com.zenmeto.sdk.model.Logger;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one peer connection of the video selfie: the engine's factory, the local camera and
 * microphone tracks, offer/answer and ICE exchange, the video bitrate cap and periodic stats.
 * All engine work runs on one thread; the events come from that thread or the engine's.
 */
public class PeerConnectionClient {

    private static final String TAG = PeerConnectionClient.class.getSimpleName();
    /**
     * Ids given to the local media stream and to its video and audio tracks.
     */
    private static final String STREAM_ID = "ARDAMS";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";

    /**
     * Created lazily by getInstance; close disposes the engine objects but keeps this instance and
     * its executor for later calls.
     */
    private static PeerConnectionClient instance;

    /** What the call sends: video or not, its size, frame rate and bitrate cap in kbps (0: none). */
    public static class PeerConnectionParams {
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;

        public PeerConnectionParams(boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps,
                                    int videoMaxBitrate) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(RTCStatsReport report);

        void onError(String description);
    }

    /**
     * One worker thread, so tasks run in the order submitted; createPeerConnection's task finds
     * the factory set by an earlier createPeerConnectionFactory task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One observer serves both create and set calls, so SdpHandler tells the two apart by its
     * stored localSdp.
     */
    private final SdpObserver sdpObserver = new SdpHandler();
    private PeerConnectionParams params;
    private PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    private AudioSource audioSource;
    /**
     * Whether this side offers; onSetSuccess uses it to pick which description ends the exchange
     * before queued candidates are added.
     */
    private boolean initiator;
    /**
     * Tracks whether capture is paused, so startVideoSource and stopVideoSource each act only from
     * the opposite state.
     */
    private boolean videoSourceStopped;
    /**
     * Non-null while remote candidates must be held; drainCandidates adds them and sets it to
     * null, after which candidates go straight to the connection.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    private Timer statsTimer;
    /**
     * Error latch, set by the first reportError and cleared only when
     * createPeerConnectionFactory's task runs again.
     */
    private boolean isError;

    /**
     * Synchronized so that two threads calling at once still get one instance.
     */
    public static synchronized PeerConnectionClient getInstance() {
        if (instance == null) {
            instance = new PeerConnectionClient();
        }
        return instance;
    }

    public void createPeerConnectionFactory(final Context context, final PeerConnectionParams params,
                                            final PeerConnectionEvents events) {
        // Stored on the caller's thread before the task is submitted, so the executor's tasks see
        // them.
        this.params = params;
        this.events = events;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Clearing the latch lets a new factory be built after an earlier failure.
                isError = false;
                // On failure the factory stays null, so a later createPeerConnection reports an
                // error instead of building a connection.
                if (!PeerConnectionFactory.initializeAndroidGlobals(context, true)) {
                    reportError("Failed to initialize the WebRTC engine");
                    return;
                }
                factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
            }
        });
    }

    public void createPeerConnection(EglBase.Context renderContext, final VideoRenderer.Callbacks localRender,
                                     final List<VideoRenderer.Callbacks> remoteRenders, final VideoCapturer capturer,
                                     final RtcClient.SignalingParams signalingParams) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The executor runs tasks in order, so calling this right after
                // createPeerConnectionFactory is fine: the check sees the outcome of the factory
                // task.
                if (factory == null || isError) {
                    reportError("Peer connection factory is not created");
                    return;
                }
                initiator = signalingParams.initiator;
                // A fresh queue: remote candidates from here on are held until onSetSuccess or a
                // removal drains them.
                queuedRemoteCandidates = new ArrayList<>();
                List<PeerConnection.IceServer> iceServers = new ArrayList<>();
                for (String uri : signalingParams.iceServers) {
                    iceServers.add(new PeerConnection.IceServer(uri));
                }
                // The observer keeps the remote renderers to attach them to the video of the
                // incoming stream.
                peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers),
                        new MediaConstraints(), new ConnectionObserver(remoteRenders));
                MediaStream stream = factory.createLocalMediaStream(STREAM_ID);
                // Without video enabled or a capturer, the stream carries audio only.
                if (params.videoCallEnabled && capturer != null) {
                    videoCapturer = capturer;
                    videoSource = factory.createVideoSource(capturer);
                    // Capture starts at once with the params' size and frame rate; clearing
                    // videoSourceStopped lets stopVideoSource pause it.
                    capturer.startCapture(params.videoWidth, params.videoHeight, params.videoFps);
                    videoSourceStopped = false;
                    VideoTrack videoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                    videoTrack.addRenderer(new VideoRenderer(localRender));
                    stream.addTrack(videoTrack);
                }
                // The audio track is added in every case.
                audioSource = factory.createAudioSource(new MediaConstraints());
                AudioTrack audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
                stream.addTrack(audioTrack);
                peerConnection.addStream(stream);
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // The created offer comes back to SdpHandler.onCreateSuccess, which sets it as
                    // the local description.
                    peerConnection.createOffer(sdpObserver, new MediaConstraints());
                }
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // As with the offer, the answer goes to onCreateSuccess and then becomes the
                    // local description.
                    peerConnection.createAnswer(sdpObserver, new MediaConstraints());
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // Success arrives in SdpHandler.onSetSuccess; for the offerer, setting the
                    // answer there drains the queued candidates.
                    peerConnection.setRemoteDescription(sdpObserver, sdp);
                }
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) {
                    return;
                }
                // While the queue exists the candidate waits in it; once the queue is drained, the
                // candidate is added at once.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) {
                    return;
                }
                // Draining first ends queueing: held candidates are added so the removal applies
                // to candidates the connection has, and later ones go straight in.
                drainCandidates();
                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /** Caps the video sender at maxBitrateKbps (null: no cap). */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) {
                    return;
                }
                for (RtpSender sender : peerConnection.getSenders()) {
                    // Only senders carrying a video track are changed; audio keeps its settings.
                    if (sender.track() != null && "video".equals(sender.track().kind())) {
                        RtpParameters parameters = sender.getParameters();
                        for (RtpParameters.Encoding encoding : parameters.encodings) {
                            // Converts kbps to bps, e.g. 1500 becomes 1500000; the product is an
                            // int, so it fits only up to 2147483 kbps. Null clears the cap on
                            // every encoding.
                            encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
                        }
                        // Edits to the parameters take effect only through setParameters.
                        sender.setParameters(parameters);
                    }
                }
            }
        });
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        // Runs on the caller's thread, not the executor, so the timer field is guarded by this
        // monitor; any old timer is cancelled first, so at most one runs.
        synchronized (this) {
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            if (!enable) {
                return;
            }
            statsTimer = new Timer("webrtc-stats");
            // The first run is immediate, then one every periodMs; periodMs must be positive
            // because Timer.schedule rejects zero or less, which is why close passes 0 only with
            // enable false.
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The stats request is posted to the executor so it sees the current
                    // connection; after close it finds null and does nothing.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (peerConnection != null && !isError) {
                                peerConnection.getStats(new RTCStatsCollectorCallback() {
                                    @Override
                                    public void onStatsDelivered(RTCStatsReport report) {
                                        // The report is handed to events on whatever thread the
                                        // engine calls back on.
                                        events.onPeerConnectionStatsReady(report);
                                    }
                                });
                            }
                        }
                    });
                }
            }, 0, periodMs);
        }
    }

    public void startVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Restarts only capture that stopVideoSource paused, with the same size and frame
                // rate.
                if (videoCapturer != null && videoSourceStopped) {
                    videoCapturer.startCapture(params.videoWidth, params.videoHeight, params.videoFps);
                    videoSourceStopped = false;
                }
            }
        });
    }

    public void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !videoSourceStopped) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the source is still counted as stopped.
                        Thread.currentThread().interrupt();
                    }
                    videoSourceStopped = true;
                }
            }
        });
    }

    public void close() {
        // The stats timer stops at once, before the disposal task is queued.
        enableStatsEvents(false, 0);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Tasks queued before close still run first; tasks queued after it find null
                // fields and return.
                if (peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
                if (audioSource != null) {
                    audioSource.dispose();
                    audioSource = null;
                }
                if (videoCapturer != null) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    videoCapturer.dispose();
                    videoCapturer = null;
                    videoSourceStopped = true;
                }
                if (videoSource != null) {
                    videoSource.dispose();
                    videoSource = null;
                }
                // The factory is disposed last, after every object it created.
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                // Events are told only after all engine objects are released; isError is left as
                // it is.
                if (events != null) {
                    events.onPeerConnectionClosed();
                }
            }
        });
    }

    /**
     * Runs on the executor with peerConnection non-null, as its callers check; candidates are
     * added in arrival order.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    private void reportError(final String description) {
        Logger.getInstance().error(TAG, description);
        // Every error is logged, but events hear only the first one until the latch is cleared;
        // every caller runs on the executor.
        if (!isError) {
            isError = true;
            events.onError(description);
        }
    }

    private class ConnectionObserver implements PeerConnection.Observer {

        private final List<VideoRenderer.Callbacks> remoteRenders;

        ConnectionObserver(List<VideoRenderer.Callbacks> remoteRenders) {
            this.remoteRenders = remoteRenders;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    switch (newState) {
                        case CONNECTED:
                            events.onIceConnected();
                            break;
                        case DISCONNECTED:
                            events.onIceDisconnected();
                            break;
                        case FAILED:
                            reportError("ICE connection failed.");
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Candidates and removals are forwarded at once on the engine's thread, not through
            // the executor.
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(candidates);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Remote renderers are attached only when the stream has exactly one video
                    // track; an audio-only stream gets none.
                    if (stream.videoTracks.size() == 1) {
                        for (VideoRenderer.Callbacks render : remoteRenders) {
                            stream.videoTracks.get(0).addRenderer(new VideoRenderer(render));
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    private class SdpHandler implements SdpObserver {

        /**
         * Holds a created description from onCreateSuccess until the onSetSuccess of its
         * setLocalDescription.
         */
        private SessionDescription localSdp;

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            // Stored before posting, so the next onSetSuccess knows it completes a local
            // description.
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null && !isError) {
                        // Uses the same observer, so the success is reported to onSetSuccess
                        // below.
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) {
                        return;
                    }
                    // The offerer's local description is set first, then the answer (remote);
                    // the answerer's remote offer first, then its local answer.
                    SessionDescription sdp = localSdp;
                    // Trace for the offerer: setting its offer finds sdp non-null and sends it
                    // without draining, and setting the answer later finds null with initiator
                    // true and drains. For the answerer, setting the offer finds null with
                    // initiator false and does nothing, and setting its answer sends it and
                    // drains.
                    if (sdp != null) {
                        localSdp = null;
                        events.onLocalDescription(sdp);
                        if (!initiator) {
                            drainCandidates();
                        }
                    } else if (initiator) {
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Create and set failures both go through the error latch, which stops the
                    // later SDP tasks.
                    reportError("createSDP error: " + error);
                }
            });
        }

        @Override
        public void onSetFailure(final String error) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    reportError("setSDP error: " + error);
                }
            });
        }
    }
}
