package com.zenmeto.sdk.cardio;

import android.content.Context;
import android.graphics.YuvImage;
import android.text.TextUtils;

import com.zenmeto.sdk.exceptions.IdentificationNotFoundException;
import com.zenmeto.sdk.model.FrameData;
import com.zenmeto.sdk.model.SaasIdentification;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.utils.EnvConfig;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The video selfie's settings and conversions: where the room server is, which room and token the
 * session joins with, the call's video settings, the bitrate and frame rate from the engine's
 * stats, and video frames as YuvImages.
 */
public class FrameConverter {

    /** Port of the room server on the environment's host. */
    private static final int ROOM_SERVER_PORT = 8443;

    /** The video the call sends: 640x480 at 30 fps, capped at 1000 kbps. */
    public static class PeerConnectionSettings {
        public boolean videoCallEnabled = true;
        public int videoWidth = 640;
        public int videoHeight = 480;
        public int videoFps = 30;
        public int videoMaxBitrateKbps = 1000;
    }

    private static long lastBytesSent = -1;
    private static long lastFramesEncoded;
    private static double lastTimestampUs;

    /** The room server of EnvConfig's environment: its host, on ROOM_SERVER_PORT. */
    public static String getBaseUrl(Context context) {
        URI base = URI.create(EnvConfig.getInstance().getBasePath());
        return "https://" + base.getHost() + ":" + ROOM_SERVER_PORT + "/";
    }

    /** The room is the session's user id; both it and the device's auth token are needed. */
    public static String getRoomId() throws IdentificationNotFoundException {
        SaasIdentification id = Session.get().getSaasIdentification();
        if (TextUtils.isEmpty(id.getUserId()) || TextUtils.isEmpty(id.getTokenAuth())) {
            throw new IdentificationNotFoundException();
        }
        return id.getUserId();
    }

    /** The query that authorises the join: the device's auth token. */
    public static String getUrlParameters() {
        return "?t=" + Session.get().getSaasIdentification().getTokenAuth();
    }

    public static PeerConnectionSettings getPeerConnectionSettings() {
        return new PeerConnectionSettings();
    }

    public static PeerConnectionClient.PeerConnectionParams createPeerConnectionParams(PeerConnectionSettings settings) {
        return new PeerConnectionClient.PeerConnectionParams(settings.videoCallEnabled, settings.videoWidth,
                settings.videoHeight, settings.videoFps, settings.videoMaxBitrateKbps);
    }

    /**
     * "current_bps" and "current_fps" of the sent video since the previous report (both "0" for the
     * first one).
     */
    public static synchronized Map<String, String> getVideoStats(Context context, RTCStatsReport report) {
        long bytesSent = 0;
        long framesEncoded = 0;
        for (RTCStats stats : report.getStatsMap().values()) {
            if ("outbound-rtp".equals(stats.getType()) && "video".equals(stats.getMembers().get("mediaType"))) {
                bytesSent += ((Number) stats.getMembers().get("bytesSent")).longValue();
                framesEncoded += ((Number) stats.getMembers().get("framesEncoded")).longValue();
            }
        }
        double seconds = (report.getTimestampUs() - lastTimestampUs) / 1e6;
        long bps = 0;
        long fps = 0;
        if (lastBytesSent >= 0 && seconds > 0 && bytesSent >= lastBytesSent) {
            bps = Math.round((bytesSent - lastBytesSent) * 8 / seconds);
            fps = Math.round((framesEncoded - lastFramesEncoded) / seconds);
        }
        lastBytesSent = bytesSent;
        lastFramesEncoded = framesEncoded;
        lastTimestampUs = report.getTimestampUs();
        Map<String, String> values = new HashMap<>();
        values.put("current_bps", String.valueOf(bps));
        values.put("current_fps", String.valueOf(fps));
        return values;
    }

    /** The frame as an NV21 YuvImage (Y plane, then V and U interleaved); null for no frame. */
    public static YuvImage toYuvImage(FrameData frame, int imageFormat) {
        if (frame == null || !frame.isValid()) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int[] strides = frame.getStrides() != null ? frame.getStrides() : new int[]{width, chromaWidth, chromaWidth};
        ByteBuffer[] planes = frame.getPlanes();
        byte[] nv21 = new byte[width * height + 2 * chromaWidth * chromaHeight];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[row * width + col] = planes[0].get(row * strides[0] + col);
            }
        }
        int offset = width * height;
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                nv21[offset++] = planes[2].get(row * strides[2] + col);
                nv21[offset++] = planes[1].get(row * strides[1] + col);
            }
        }
        return new YuvImage(nv21, imageFormat, width, height, null);
    }
}
