/*
 * Builds the local audio and video tracks from the session's PeerConnectionFactory, and registers
 * itself as the session's local participant when constructed. startCamera must run before the
 * tracks or the capturer are used, and canvasCapturer drops bitmaps while videoSource is still
 * null. With a view, startCamera creates the EGL context, the texture helper and the Camera1
 * capturer, and dispose releases them after the base class has closed the peer connection.
 */
package com.zenmeto.onboarding.webrtc.openvidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.suaro.realtimesample.core.CameraPreviewListener;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.NV21Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * This device's participant: publishes the microphone and a video track. Without a local view the
 * video comes from the screen's camera frames, handed to canvasCapturer; with one, the front
 * camera is captured by WebRTC and shown in the view.
 */
public class LocalParticipant extends Participant {

    private final Session session;
    private final Context context;
    private final SurfaceViewRenderer localVideoView;
    private AudioTrack audioTrack;
    private VideoTrack videoTrack;
    private VideoSource videoSource;
    private VideoCapturer videoCapturer;
    private EglBase eglBase;
    private SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Turns each preview bitmap into an NV21 frame and gives it to the video source's capturer
     * observer, as a camera capturer would.
     */
    private final CameraPreviewListener canvasCapturer = bitmap -> {
        if (videoSource != null) {
            // Width and height are rounded down to even, because NV21 keeps one chroma pair per
            // 2x2 block. For example, a 641x481 bitmap is sent as 640x480, dropping the last
            // column and row.
            int w = bitmap.getWidth() & ~1, h = bitmap.getHeight() & ~1;
            // The frame has rotation 0, a nanoTime timestamp and no release callback on its
            // buffer.
            videoSource.getCapturerObserver().onFrameCaptured(
                    new VideoFrame(new NV21Buffer(toNv21(bitmap, w, h), w, h, null), 0, System.nanoTime()));
        }
    };

    public LocalParticipant(Session session, Context context) {
        this(session, context, null);
    }

    public LocalParticipant(Session session, Context context, SurfaceViewRenderer localVideoView) {
        this.session = session;
        this.context = context;
        this.localVideoView = localVideoView;
        // Registering here makes the session's createOfferForPublishing and onIceCandidate use
        // this participant.
        session.setLocalParticipant(this);
    }

    public void startCamera() {
        AudioSource audioSource = session.getPeerConnectionFactory().createAudioSource(new MediaConstraints());
        audioTrack = session.getPeerConnectionFactory().createAudioTrack("101", audioSource);
        // false marks the source as not a screencast.
        videoSource = session.getPeerConnectionFactory().createVideoSource(false);
        videoTrack = session.getPeerConnectionFactory().createVideoTrack("100", videoSource);
        if (localVideoView != null) {
            // The view needs an EGL context before it can render, and the texture helper below
            // shares the same context.
            eglBase = EglBase.create();
            localVideoView.init(eglBase.getEglBaseContext(), null);
            localVideoView.setMirror(true);
            videoTrack.addSink(localVideoView);
            Camera1Enumerator enumerator = new Camera1Enumerator(false);
            // Keeps the last front-facing camera in enumeration order. With no front camera,
            // videoCapturer stays null and no capture starts, although the view is already set up.
            for (String name : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(name)) {
                    videoCapturer = enumerator.createCapturer(name, null);
                }
            }
            if (videoCapturer != null) {
                // Camera frames arrive as textures on a thread named CaptureThread, in the shared
                // EGL context.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                videoCapturer.initialize(surfaceTextureHelper,
                        context, videoSource.getCapturerObserver());
                // Requests 480 wide by 640 high at 30 frames per second.
                videoCapturer.startCapture(480, 640, 30);
            }
        }
    }

    public CameraPreviewListener getCanvasCapturer() {
        return canvasCapturer;
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    @Override
    public void dispose() {
        // Closes the peer connection first, then the capturer, the texture helper and the EGL
        // context in that order. Each of the last three is nulled, so a second call skips it.
        super.dispose();
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    /**
     * Converts ARGB pixels to NV21: a full-size luma plane, then one interleaved V,U pair per 2x2
     * block, sampled from the block's top-left pixel. The array holds w*h*3/2 bytes; for 640x480
     * that is 307200 luma bytes followed by 153600 chroma bytes.
     */
    private static byte[] toNv21(Bitmap bitmap, int w, int h) {
        int[] argb = new int[w * h];
        // Reads only the even-cropped w by h region, with stride w.
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Luma uses the BT.601 weights, clamped to 0..255.
                nv21[y * w + x] = (byte) Math.max(0, Math.min(255, (int) (0.299 * r + 0.587 * g + 0.114 * b)));
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Chroma row y/2 starts at w*h + (y/2)*w, and x is even, so V and U land in
                    // adjacent bytes. For example, with w=4 and h=4, pixel (2,2) writes to bytes
                    // 16+4+2=22 and 23.
                    int uv = w * h + (y / 2) * w + x;
                    // V, the red difference, comes first, because NV21 orders its chroma V then U.
                    nv21[uv] = (byte) Math.max(0, Math.min(255, (int) (0.5 * r - 0.419 * g - 0.081 * b + 128)));
                    // U is the blue difference.
                    nv21[uv + 1] = (byte) Math.max(0, Math.min(255, (int) (-0.169 * r - 0.331 * g + 0.5 * b + 128)));
                }
            }
        }
        return nv21;
    }
}
