// Stand-in for the WebRTC media engine's peer connection (org.webrtc, old 1.0 API), whose native library cannot load on this JVM.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A call to one remote peer. Offers and answers name the local tracks; setting the local description
 * gathers one host candidate (a UDP socket on this machine); once both descriptions are set and a
 * remote host candidate is known the connection counts as connected, and from then on each frame of
 * the local video track is sent to that candidate as one datagram (a header line and as many bytes
 * of the frame's luma as the sender's bitrate cap allows). Stats report what was really sent.
 * Observer calls come on the connection's own signalling thread.
 */
public class PeerConnection {

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final Pattern HOST_CANDIDATE = Pattern.compile("candidate:\\S+ \\d+ udp \\d+ (\\S+) (\\d+) typ host");
    private static final Pattern MEDIA = Pattern.compile("(?m)^m=(\\w+) ");
    private static final int MAX_DATAGRAM = 60000;
    /** Encoded size of a frame without a cap: a tenth of its luma. */
    private static final int ENCODING_RATIO = 10;

    private final Observer observer;
    private final ExecutorService signalling = Executors.newSingleThreadExecutor();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<InetSocketAddress> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private DatagramSocket socket;
    private long bytesSent;
    private long packetsSent;
    private long framesEncoded;
    private long lastFrameNanos;
    private final long sessionId = System.nanoTime() & 0x7fffffffL;

    PeerConnection(RTCConfiguration configuration, MediaConstraints constraints, Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        for (VideoTrack track : stream.videoTracks) {
            final RtpSender sender = new RtpSender(track);
            senders.add(sender);
            track.addSink(new VideoTrack.Sink() {
                @Override
                public void onFrame(VideoRenderer.I420Frame frame) {
                    send(sender, frame);
                }
            });
        }
        for (AudioTrack track : stream.audioTracks) {
            senders.add(new RtpSender(track));
        }
        return true;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceState;
    }

    private synchronized String describe(SessionDescription.Type type) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=sendrecv\r\na=rtpmap:96 VP8/90000\r\na=msid:")
                        .append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\na=msid:")
                        .append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        signalling.execute(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                        describe(SessionDescription.Type.OFFER)));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        signalling.execute(new Runnable() {
            @Override
            public void run() {
                SessionDescription remote;
                synchronized (PeerConnection.this) {
                    remote = remoteDescription;
                }
                if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        describe(SessionDescription.Type.ANSWER)));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalling.execute(new Runnable() {
            @Override
            public void run() {
                boolean gather;
                synchronized (PeerConnection.this) {
                    if (iceState == IceConnectionState.CLOSED) {
                        sdpObserver.onSetFailure("PeerConnection closed");
                        return;
                    }
                    gather = localDescription == null;
                    localDescription = sdp;
                }
                sdpObserver.onSetSuccess();
                if (gather) {
                    gatherCandidate(sdp);
                }
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalling.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PeerConnection.this) {
                    if (iceState == IceConnectionState.CLOSED) {
                        sdpObserver.onSetFailure("PeerConnection closed");
                        return;
                    }
                    if (!MEDIA.matcher(sdp.description).find()) {
                        sdpObserver.onSetFailure("Session description has no media");
                        return;
                    }
                    remoteDescription = sdp;
                }
                sdpObserver.onSetSuccess();
                checkConnected();
            }
        });
    }

    private void gatherCandidate(SessionDescription sdp) {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(
                    InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1")), 0));
            synchronized (this) {
                socket = s;
            }
            Matcher mid = Pattern.compile("(?m)^a=mid:(\\S+)").matcher(sdp.description);
            observer.onIceCandidate(new IceCandidate(mid.find() ? mid.group(1) : "video", 0,
                    "candidate:1 1 udp 2122260223 " + s.getLocalAddress().getHostAddress() + " " + s.getLocalPort() + " typ host"));
        } catch (IOException e) {
            Logging.e("PeerConnection", "no host candidate: " + e);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public boolean addIceCandidate(final IceCandidate candidate) {
        Matcher m = HOST_CANDIDATE.matcher(candidate.sdp);
        if (!m.find()) {
            return false;
        }
        synchronized (this) {
            remoteCandidates.add(new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2))));
        }
        signalling.execute(new Runnable() {
            @Override
            public void run() {
                checkConnected();
            }
        });
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        synchronized (this) {
            for (IceCandidate candidate : candidates) {
                Matcher m = HOST_CANDIDATE.matcher(candidate.sdp);
                if (m.find()) {
                    remoteCandidates.remove(new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2))));
                }
            }
            if (!remoteCandidates.isEmpty() || iceState != IceConnectionState.CONNECTED) {
                return true;
            }
            iceState = IceConnectionState.DISCONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        return true;
    }

    private void checkConnected() {
        synchronized (this) {
            if (iceState != IceConnectionState.NEW || localDescription == null || remoteDescription == null
                    || remoteCandidates.isEmpty() || socket == null) {
                return;
            }
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private void send(RtpSender sender, VideoRenderer.I420Frame frame) {
        DatagramSocket s;
        InetSocketAddress to;
        int size;
        long now = System.nanoTime();
        synchronized (this) {
            if (iceState != IceConnectionState.CONNECTED || remoteCandidates.isEmpty()) {
                return;
            }
            s = socket;
            to = remoteCandidates.get(0);
            int luma = frame.yuvPlanes[0].capacity();
            size = luma / ENCODING_RATIO;
            int cap = sender.maxBitrateBps();
            if (cap > 0 && lastFrameNanos > 0) {
                long allowed = (long) cap / 8 * (now - lastFrameNanos) / 1_000_000_000L;
                size = (int) Math.min(size, allowed);
            }
            size = Math.max(0, Math.min(size, Math.min(luma, MAX_DATAGRAM)));
            lastFrameNanos = now;
        }
        byte[] header = (sender.track().id() + " " + frame.width + "x" + frame.height + " " + frame.rotationDegree + "\n")
                .getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[header.length + size];
        System.arraycopy(header, 0, payload, 0, header.length);
        frame.yuvPlanes[0].get(payload, header.length, size);
        try {
            s.send(new DatagramPacket(payload, payload.length, to));
            synchronized (this) {
                bytesSent += payload.length;
                packetsSent++;
                framesEncoded++;
            }
        } catch (IOException e) {
            Logging.w("PeerConnection", "frame not sent: " + e);
        }
    }

    public void getStats(final RTCStatsCollectorCallback callback) {
        signalling.execute(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis() * 1000;
                Map<String, Object> members = new HashMap<>();
                synchronized (PeerConnection.this) {
                    members.put("bytesSent", java.math.BigInteger.valueOf(bytesSent));
                    members.put("packetsSent", packetsSent);
                    members.put("framesEncoded", framesEncoded);
                    members.put("mediaType", "video");
                }
                Map<String, RTCStats> stats = new HashMap<>();
                stats.put("RTCOutboundRTPVideoStream", new RTCStats(now, "outbound-rtp", "RTCOutboundRTPVideoStream", members));
                callback.onStatsDelivered(new RTCStatsReport(now, stats));
            }
        });
    }

    public void close() {
        synchronized (this) {
            if (iceState == IceConnectionState.CLOSED) {
                return;
            }
            iceState = IceConnectionState.CLOSED;
            if (socket != null) {
                socket.close();
            }
        }
        signalling.execute(new Runnable() {
            @Override
            public void run() {
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
            }
        });
        signalling.shutdown();
    }

    public void dispose() {
        close();
    }
}
