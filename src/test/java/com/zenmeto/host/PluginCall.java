package com.zenmeto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * One call of a plugin in the Cordova host, as the JS bridge and Android make it: the action goes to
 * PluginManager.exec, the activity the plugin starts for a result is created and shown, its result goes back
 * to Cordova (which hands it to the plugin), and the plugin's reply is read from the bridge's queue.
 */
public final class PluginCall {

    public final HostActivity host;
    private final NativeToJsMessageQueue queue;
    private final String callbackId;
    private final StringBuilder replies = new StringBuilder();
    private Intent launched;

    private PluginCall(HostActivity host, NativeToJsMessageQueue queue, String callbackId) {
        this.host = host;
        this.queue = queue;
        this.callbackId = callbackId;
    }

    /** Starts the host and runs the service's action with the JSON arguments, as cordova.exec does. */
    public static PluginCall exec(String service, String action, String args) throws ReflectiveOperationException {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(host);
        Field field = webView.getClass().getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(webView);
        queue.setBridgeMode(0); // no-op bridge: replies wait in the queue until polled, as with JS's gap_poll
        PluginCall call = new PluginCall(host, queue, service + System.nanoTime());
        webView.getPluginManager().exec(service, action, call.callbackId, args);
        return call;
    }

    /** The arguments of examples/start.json with its flow replaced by the given step names. */
    public static String startArgs(String... flow) throws IOException, JSONException {
        JSONArray args = new JSONArray(new String(Files.readAllBytes(Paths.get("examples/start.json")), "UTF-8"));
        args.getJSONObject(0).getJSONObject("config").put("flow", new JSONArray(java.util.Arrays.asList(flow)));
        return args.toString();
    }

    /** Runs the main looper, its clock moving on, until the condition holds; fails after timeoutMs of real time. */
    public static void waitFor(long timeoutMs, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the plugin started for a result, created and shown. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launched() throws ClassNotFoundException {
        ShadowActivity shadow = shadowOf(host);
        waitFor(20000, () -> shadow.peekNextStartedActivityForResult() != null);
        launched = shadow.getNextStartedActivityForResult().intent;
        // Android's one list of started activities holds it too (written from Cordova's thread, maybe a moment later)
        waitFor(5000, () -> shadow.peekNextStartedActivity() != null);
        shadow.getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(launched.getComponent().getClassName());
        return Robolectric.buildActivity(type, launched).setup().get();
    }

    /** Once the launched activity finishes, hands its result to Cordova, which passes it to the plugin. */
    public void returnResult(Activity activity, long timeoutMs) {
        waitFor(timeoutMs, activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(host).receiveResult(launched, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** The plugin's last reply (one that keeps no callback), as the bridge encodes it: "S..." success, "F..." error. */
    public String reply(long timeoutMs) {
        waitFor(timeoutMs, () -> {
            String messages = queue.popAndEncode(false);
            if (messages != null) {
                replies.append(messages);
            }
            return java.util.regex.Pattern.compile("[SF]0\\d+ " + callbackId).matcher(replies).find();
        });
        return replies.toString();
    }
}
