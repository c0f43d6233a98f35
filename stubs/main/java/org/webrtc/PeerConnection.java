// Stand-in for the WebRTC media engine (org.webrtc; its native library cannot load on this JVM): a peer connection. The offer is SDP text made from its tracks (ids, kinds, directions, the video's frame size); setting the local description gathers one host candidate per media line.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                List<String> urls = new ArrayList<>();
                urls.add(url);
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SignalingState state = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track) {
        RtpSender sender = new RtpSender(track);
        transceivers.add(new RtpTransceiver(sender));
        return sender;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public synchronized SignalingState signalingState() {
        return state;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp;
        synchronized (this) {
            if (state == SignalingState.CLOSED || transceivers.isEmpty()) {
                sdpObserver.onCreateFailure(state == SignalingState.CLOSED ? "closed" : "no tracks");
                return;
            }
            sdp = offer();
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    private String offer() {
        StringBuilder ids = new StringBuilder();
        for (RtpTransceiver t : transceivers) ids.append(t.getSender().track().id());
        String ufrag = Integer.toHexString(ids.toString().hashCode() & 0x7fffffff);
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(ids.toString().hashCode() & 0x7fffffff)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < transceivers.size(); i++) {
            MediaStreamTrack track = transceivers.get(i).getSender().track();
            boolean video = track instanceof VideoTrack;
            sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=").append(direction(transceivers.get(i).getDirection())).append("\r\n")
                    .append("a=msid:- ").append(track.id()).append("\r\n")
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
            case SEND_ONLY: return "sendonly";
            case RECV_ONLY: return "recvonly";
            case INACTIVE: return "inactive";
            default: return "sendrecv";
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<IceCandidate> gathered = new ArrayList<>();
        synchronized (this) {
            if (state == SignalingState.CLOSED || sdp.type != SessionDescription.Type.OFFER) {
                sdpObserver.onSetFailure("cannot set a local " + sdp.type + " in state " + state);
                return;
            }
            localDescription = sdp;
            state = SignalingState.HAVE_LOCAL_OFFER;
            String ufrag = attribute(sdp.description, "a=ice-ufrag:");
            int port = 50000 + (ufrag.hashCode() & 0x7fff) % 10000;
            for (int i = 0; i < transceivers.size(); i++) {
                gathered.add(new IceCandidate(String.valueOf(i), i, "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 "
                        + (port + i) + " typ host generation 0 ufrag " + ufrag));
            }
        }
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (IceCandidate candidate : gathered) observer.onIceCandidate(candidate);
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            if (state != SignalingState.HAVE_LOCAL_OFFER || sdp.type != SessionDescription.Type.ANSWER
                    || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("cannot set a remote " + sdp.type + " in state " + state);
                return;
            }
            remoteDescription = sdp;
            state = SignalingState.STABLE;
        }
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(SignalingState.STABLE);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /** False until a remote description is set, as in WebRTC. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || state == SignalingState.CLOSED) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized List<IceCandidate> remoteCandidates() {
        return new ArrayList<>(remoteCandidates);
    }

    public void close() {
        synchronized (this) {
            if (state == SignalingState.CLOSED) return;
            state = SignalingState.CLOSED;
        }
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        transceivers.clear();
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r\n")) if (line.startsWith(prefix)) return line.substring(prefix.length());
        return "";
    }
}
