package com.zenmeto.dob;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zenmeto.host.HostActivity;
import com.zenmeto.onboarding.Screens;
import com.zenmeto.host.PluginCall;
import com.zenmeto.sdk.cardio.DocumentCameraScanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the Java plugin (service StartSdkDobJava) in the Cordova host as the JS bridge and Android
 * would: runs an action, creates each screen the SDK starts, hands a finished screen's result back to
 * the screen that started it, and reads the reply the plugin sends to JS.
 */
public final class JavaPlugin {

    final HostActivity host;
    private final PluginCall call;

    private JavaPlugin(PluginCall call) {
        this.call = call;
        this.host = call.host;
    }

    /** Starts the host and runs the action with the JSON arguments, as cordova.exec does. */
    static JavaPlugin exec(String action, String args) throws Exception {
        return new JavaPlugin(PluginCall.exec("StartSdkDobJava", action, args));
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        PluginCall.waitFor(30000, condition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of real time pass, the main looper's clock with it. */
    static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the plugin has launched its workflow host. */
    void awaitLaunch() {
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
    }

    /** The plugin's workflow host (ObActivity), once the plugin has launched it, created and shown. */
    ObActivity workflow() {
        try {
            return call.launched();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next screen that from starts, created and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        return (T) Screens.INSTANCE.next(from, 30000);
    }

    /** Hands a finished screen's result to the screen that started it for a result. */
    static void returnResult(Activity from, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(from).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    static void click(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the finished workflow host's result to Cordova, which passes it to the plugin. */
    void finish(ObActivity workflow) {
        call.returnResult(workflow, 30000);
    }

    /** The plugin's last reply to JS (one that keeps no callback), as the bridge encodes it. */
    String reply() {
        return call.reply(30000);
    }

    // ---- the camera ----

    /** A back camera and a front one (turned as phones have them) that the app may use. */
    static void camera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Tells the screen's surfaces they were created, as the window does once they are shown. */
    static void surfacesCreated(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfacesCreated(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The camera an object (a scanner, a camera view) holds, once it has opened one. */
    static Camera cameraOf(Object holder) {
        for (Class<?> type = holder.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == Camera.class) {
                    field.setAccessible(true);
                    waitFor(() -> {
                        try {
                            return field.get(holder) != null;
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                    });
                    try {
                        return (Camera) field.get(holder);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no camera in " + holder);
    }

    /**
     * An NV21 frame of width x height: a dark room and a lit face (a bright oval) at each given
     * centre, a third of the frame's height tall.
     */
    static byte[] faces(int width, int height, int... centresX) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        int ry = height / 6;
        int rx = ry * 3 / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean face = false;
                for (int cx : centresX) {
                    float dx = (x - cx) / (float) rx;
                    float dy = (y - height / 2) / (float) ry;
                    face |= dx * dx + dy * dy <= 1f;
                }
                frame[y * width + x] = (byte) (face ? 200 : 25);
            }
        }
        return frame;
    }

    /** The scanner of a capture screen. */
    static DocumentCameraScanner scanner(Activity capture) {
        try {
            for (Class<?> type = capture.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (DocumentCameraScanner.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        return (DocumentCameraScanner) field.get(capture);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no scanner in " + capture);
    }

    /** Whether the capture screen's camera is open (it is released once the document is captured). */
    static boolean filming(Activity capture) {
        try {
            Field field = DocumentCameraScanner.class.getDeclaredField("camera");
            field.setAccessible(true);
            return field.get(scanner(capture)) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands one NV21 preview frame to the capture screen's camera, as the camera would. */
    static void preview(Activity capture, byte[] frame) {
        preview(cameraOf(scanner(capture)), frame);
    }

    static void preview(Camera camera, byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An NV21 frame of width x height: a dark table and, when withCard, a card filling the guide frame
     * (an ID-1 card's proportions, 90% of the frame's width, centred), with printed lines when in focus.
     */
    static byte[] frame(int width, int height, boolean withCard, boolean inFocus) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128); // grey chroma
        int cardWidth = Math.round(width * 0.9f);
        int cardHeight = Math.round(cardWidth / (85.6f / 54f));
        int left = (width - cardWidth) / 2;
        int top = (height - cardHeight) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean card = withCard && x >= left && x < left + cardWidth && y >= top && y < top + cardHeight;
                // in focus: printed lines; out of focus: only a soft shading from top to bottom
                int shade = 200 + 50 * (y - top) / Math.max(1, cardHeight);
                frame[y * width + x] = (byte) (!card ? 30 : inFocus ? ((y / 3) % 2 == 1 ? 170 : 250) : shade);
            }
        }
        return frame;
    }

    /**
     * An NV21 frame of width x height: a dark table and a passport page filling the guide frame (as
     * the card of frame()), printed lines in its upper half and the machine readable zone's lines near
     * its foot in a monospace font.
     */
    static byte[] passport(int width, int height, String... mrz) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(30, 30, 30));
        g.fillRect(0, 0, width, height);
        int pageWidth = Math.round(width * 0.9f);
        int pageHeight = Math.round(pageWidth / (85.6f / 54f));
        int left = (width - pageWidth) / 2;
        int top = (height - pageHeight) / 2;
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(left, top, pageWidth, pageHeight);
        g.setColor(new java.awt.Color(150, 150, 150));
        for (int y = top + 6; y < top + pageHeight / 2; y += 6) {
            g.fillRect(left + 10, y, pageWidth - 20, 3);
        }
        float size = pageWidth * 0.9f / (mrz[0].length() * 0.602f);
        g.setFont(java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT,
                new java.io.File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf")).deriveFont(size));
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(java.awt.Color.BLACK);
        for (int i = 0; i < mrz.length; i++) {
            g.drawString(mrz[i], left + pageWidth * 0.05f, top + pageHeight - size * 1.4f * (mrz.length - i) + size * 0.6f);
        }
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                frame[y * width + x] = (byte) ((((rgb >> 16) & 0xff) * 3 + ((rgb >> 8) & 0xff) * 6 + (rgb & 0xff)) / 10);
            }
        }
        return frame;
    }
}
