// Stand-in for the WebRTC media engine's peer connection (org.webrtc, old 1.0 and newer API), whose native library cannot load on this JVM.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A call to one remote peer. Local tracks come by addStream (old API) or addTrack (newer API); each is
 * one media line (transceiver). Offers and answers are SDP text made from them (ids, kinds, directions,
 * the video's frame size), and setting descriptions moves the offer/answer signalling state. Setting the
 * first local description gathers one host candidate per media line, all on one UDP socket of this
 * machine. Remote candidates are taken once a remote description is set; with both descriptions set and
 * a remote host candidate known the connection counts as connected, and from then on each frame of a
 * local video track is sent to that candidate as one datagram (a header line and as many bytes of the
 * frame's luma as the sender's bitrate cap allows). Stats report what was really sent.
 * Observers are called on the calling thread, once the call's work is done.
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

        /** Newer API; no data channel is ever opened here. */
        default void onDataChannel(DataChannel dataChannel) {
        }

        /**
         * Never called by this stub, whereas WebRTC fires it when adding a track or stream means
         * the session must be negotiated again.
         */
        void onRenegotiationNeeded();

        /** Newer API; no remote track is ever received here. */
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final String uri;
        public final List<String> urls;

        /** Old API. */
        public IceServer(String uri) {
            this(Collections.singletonList(uri));
        }

        private IceServer(List<String> urls) {
            this.uri = urls.get(0);
            this.urls = urls;
        }

        /** Newer API. */
        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url));
            }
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
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<VideoTrack, VideoSink> videoSinks = new HashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SignalingState state = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private DatagramSocket socket;
    private long bytesSent;
    private long packetsSent;
    private long framesEncoded;
    private long lastFrameNanos;

    /**
     * The configuration is ignored: WebRTC also gathers server-reflexive and relay candidates
     * through its ICE servers, but this stub only ever gathers host candidates.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    /** Old API: each video track, then each audio track of the stream, becomes a media line. */
    public synchronized boolean addStream(MediaStream stream) {
        for (VideoTrack track : stream.videoTracks) {
            add(track, stream.label());
        }
        for (AudioTrack track : stream.audioTracks) {
            add(track, stream.label());
        }
        return true;
    }

    /** Newer API: the track becomes a media line of its own. */
    public synchronized RtpSender addTrack(MediaStreamTrack track) {
        return add(track, null);
    }

    private RtpSender add(MediaStreamTrack track, String streamId) {
        final RtpSender sender = new RtpSender(track);
        transceivers.add(new RtpTransceiver(sender, streamId));
        if (track instanceof VideoTrack && !videoSinks.containsKey(track)) {
            VideoSink sink = new VideoSink() {
                @Override
                public void onFrame(VideoFrame frame) {
                    send(sender, frame);
                }
            };
            videoSinks.put((VideoTrack) track, sink);
            ((VideoTrack) track).addSink(sink);
        }
        return sender;
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            senders.add(transceiver.getSender());
        }
        return senders;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public synchronized SignalingState signalingState() {
        return state;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** The remote candidates taken so far. */
    public synchronized List<IceCandidate> remoteCandidates() {
        return new ArrayList<>(remoteCandidates);
    }

    private String describe() {
        StringBuilder ids = new StringBuilder();
        for (RtpTransceiver t : transceivers) {
            ids.append(t.getSender().track().id());
        }
        int hash = ids.toString().hashCode() & 0x7fffffff;
        String ufrag = Integer.toHexString(hash);
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(hash).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < transceivers.size(); i++) {
            RtpTransceiver transceiver = transceivers.get(i);
            MediaStreamTrack track = transceiver.getSender().track();
            boolean video = track instanceof VideoTrack;
            sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=").append(direction(transceiver.getDirection())).append("\r\n")
                    .append("a=msid:").append(transceiver.streamId == null ? "-" : transceiver.streamId)
                    .append(' ').append(track.id()).append("\r\n")
                    .append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
            VideoSource source = video ? ((VideoTrack) track).source : null;
            if (source != null && source.frames() > 0) {
                sdp.append("a=imageattr:96 send [x=").append(source.width()).append(",y=").append(source.height()).append("]\r\n");
            }
        }
        return sdp.toString();
    }

    private static String direction(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            case INACTIVE:
                return "inactive";
            default:
                return "sendrecv";
        }
    }

    /**
     * The constraints are ignored, and the SDP observer is called at once on the calling thread
     * rather than later on WebRTC's signaling thread. An offer with no tracks fails here, whereas
     * WebRTC still creates one.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp;
        String error;
        synchronized (this) {
            error = state == SignalingState.CLOSED ? "closed" : transceivers.isEmpty() ? "no tracks" : null;
            sdp = error == null ? describe() : null;
        }
        if (error != null) {
            sdpObserver.onCreateFailure(error);
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp;
        synchronized (this) {
            sdp = state == SignalingState.HAVE_REMOTE_OFFER ? describe() : null;
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    /** The state after setting a description of this type on this side, or null when it cannot be set now. */
    private SignalingState next(SessionDescription.Type type, boolean local) {
        SignalingState offered = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answering = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState provisional = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        switch (type) {
            case OFFER:
                return state == SignalingState.STABLE || state == offered ? offered : null;
            case PRANSWER:
                return state == answering || state == provisional ? provisional : null;
            default:
                return state == answering || state == provisional ? SignalingState.STABLE : null;
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState before;
        SignalingState after;
        boolean gather;
        synchronized (this) {
            before = state;
            after = next(sdp.type, true);
            if (after != null) {
                gather = localDescription == null;
                localDescription = sdp;
                state = after;
            } else {
                gather = false;
            }
        }
        if (after == null) {
            sdpObserver.onSetFailure("cannot set a local " + sdp.type + " in state " + before);
            return;
        }
        sdpObserver.onSetSuccess();
        if (after != before) {
            observer.onSignalingChange(after);
        }
        if (gather) {
            gatherCandidates(sdp);
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState before;
        SignalingState after;
        synchronized (this) {
            before = state;
            // Only the version line and one m= line are checked. WebRTC parses the whole
            // description and fails on anything malformed in it.
            after = sdp.description.startsWith("v=0") && MEDIA.matcher(sdp.description).find()
                    ? next(sdp.type, false) : null;
            if (after != null) {
                remoteDescription = sdp;
                state = after;
            }
        }
        if (after == null) {
            sdpObserver.onSetFailure("cannot set a remote " + sdp.type + " in state " + before);
            return;
        }
        sdpObserver.onSetSuccess();
        if (after != before) {
            observer.onSignalingChange(after);
        }
        checkConnected();
    }

    /** One host candidate per media line of the description, all on one UDP socket of this machine. */
    private void gatherCandidates(SessionDescription sdp) {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(
                    InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1")), 0));
            synchronized (this) {
                if (state == SignalingState.CLOSED) {
                    s.close();
                    return;
                }
                socket = s;
            }
            String ufrag = "";
            List<String> mids = new ArrayList<>();
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    mids.add(String.valueOf(mids.size()));
                } else if (line.startsWith("a=mid:") && !mids.isEmpty()) {
                    mids.set(mids.size() - 1, line.substring("a=mid:".length()));
                } else if (line.startsWith("a=ice-ufrag:")) {
                    ufrag = line.substring("a=ice-ufrag:".length());
                }
            }
            for (int i = 0; i < mids.size(); i++) {
                observer.onIceCandidate(new IceCandidate(mids.get(i), i, "candidate:" + (i + 1) + " 1 udp 2122260223 "
                        + s.getLocalAddress().getHostAddress() + " " + s.getLocalPort() + " typ host generation 0 ufrag " + ufrag));
            }
        } catch (IOException e) {
            Logging.e("PeerConnection", "no host candidate: " + e);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** False until a remote description is set, as in WebRTC. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remoteDescription == null || state == SignalingState.CLOSED) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        checkConnected();
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        synchronized (this) {
            for (IceCandidate candidate : candidates) {
                for (int i = remoteCandidates.size() - 1; i >= 0; i--) {
                    if (remoteCandidates.get(i).sdp.equals(candidate.sdp)) {
                        remoteCandidates.remove(i);
                    }
                }
            }
            if (target() != null || iceState != IceConnectionState.CONNECTED) {
                return true;
            }
            iceState = IceConnectionState.DISCONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        return true;
    }

    /** The first remote host candidate's address, or null. */
    private InetSocketAddress target() {
        for (IceCandidate candidate : remoteCandidates) {
            Matcher m = HOST_CANDIDATE.matcher(candidate.sdp);
            if (m.find()) {
                return new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2)));
            }
        }
        return null;
    }

    /**
     * No connectivity check is made: the state jumps through CHECKING to CONNECTED as soon as a
     * remote host candidate is known. WebRTC first needs STUN checks to succeed on a candidate
     * pair.
     */
    private void checkConnected() {
        synchronized (this) {
            if (iceState != IceConnectionState.NEW || localDescription == null || remoteDescription == null
                    || socket == null || target() == null) {
                return;
            }
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /**
     * WebRTC encodes each frame and sends it as encrypted RTP packets. This stub sends a text
     * header plus raw luma bytes in one plain UDP datagram, at most MAX_DATAGRAM of those bytes
     * per frame.
     */
    private void send(RtpSender sender, VideoFrame frame) {
        if (!(frame.getBuffer() instanceof NV21Buffer)) {
            return;
        }
        NV21Buffer buffer = (NV21Buffer) frame.getBuffer();
        DatagramSocket s;
        InetSocketAddress to;
        int size;
        long now = System.nanoTime();
        synchronized (this) {
            to = iceState == IceConnectionState.CONNECTED ? target() : null;
            if (to == null) {
                return;
            }
            s = socket;
            int luma = buffer.getWidth() * buffer.getHeight();
            size = luma / ENCODING_RATIO;
            int cap = sender.maxBitrateBps();
            if (cap > 0 && lastFrameNanos > 0) {
                long allowed = (long) cap / 8 * (now - lastFrameNanos) / 1_000_000_000L;
                size = (int) Math.min(size, allowed);
            }
            size = Math.max(0, Math.min(size, Math.min(luma, MAX_DATAGRAM)));
            lastFrameNanos = now;
        }
        byte[] header = (sender.track().id() + " " + buffer.getWidth() + "x" + buffer.getHeight() + " "
                + frame.getRotation() + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[header.length + size];
        System.arraycopy(header, 0, payload, 0, header.length);
        System.arraycopy(buffer.getData(), 0, payload, header.length, size);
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

    /** Old API: the sent video's counters, as one outbound-rtp stats object. */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000;
        Map<String, Object> members = new HashMap<>();
        synchronized (this) {
            members.put("bytesSent", java.math.BigInteger.valueOf(bytesSent));
            members.put("packetsSent", packetsSent);
            members.put("framesEncoded", framesEncoded);
            members.put("mediaType", "video");
        }
        Map<String, RTCStats> stats = new HashMap<>();
        stats.put("RTCOutboundRTPVideoStream", new RTCStats(now, "outbound-rtp", "RTCOutboundRTPVideoStream", members));
        callback.onStatsDelivered(new RTCStatsReport(now, stats));
    }

    public void close() {
        synchronized (this) {
            if (state == SignalingState.CLOSED) {
                return;
            }
            state = SignalingState.CLOSED;
            iceState = IceConnectionState.CLOSED;
            if (socket != null) {
                socket.close();
            }
        }
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        synchronized (this) {
            for (Map.Entry<VideoTrack, VideoSink> entry : videoSinks.entrySet()) {
                entry.getKey().removeSink(entry.getValue());
            }
            videoSinks.clear();
            transceivers.clear();
        }
    }
}
