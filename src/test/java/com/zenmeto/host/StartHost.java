package com.zenmeto.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start command: runs the Cordova host under Robolectric and hands a plugin action with its JSON
 * arguments to PluginManager.exec, as the JS bridge does; prints each reply the plugin sends back.
 * The stand-in backend answers on this machine (backend.transactions seeds the transactions the host app already has).
 * Properties: service (default StartSdkDob), action (default start), args (a file with the JSON array).
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    @Test
    public void run() throws Exception {
        String service = System.getProperty("service", "StartSdkDob");
        String action = System.getProperty("action", "start");
        String args = new String(Files.readAllBytes(Paths.get(System.getProperty("args", "examples/start.json"))),
                StandardCharsets.UTF_8);
        BackendServer.start(443);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        String reply = exec(host, service, action, args, Long.getLong("timeoutMs", 60000));
        System.out.println(reply == null ? "no reply" : "reply: " + reply);
    }

    /** Runs the action and waits for the plugin's last reply (one that keeps no callback); null when none came. */
    public static String exec(HostActivity host, String service, String action, String args, long timeoutMs)
            throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(host);
        Field field = webView.getClass().getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(webView);
        queue.setBridgeMode(0); // no-op bridge: replies wait in the queue until polled, as with JS's gap_poll
        String callbackId = service + System.nanoTime();
        try {
            webView.getPluginManager().exec(service, action, callbackId, args);
        } catch (RuntimeException e) {
            return "the host could not run " + service + ": " + e;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        StringBuilder replies = new StringBuilder();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String messages = queue.popAndEncode(false);
            if (messages != null) {
                replies.append(messages);
                if (!messages.contains(" 1 " + callbackId) && messages.contains(callbackId)) {
                    return replies.toString();
                }
            }
            Thread.sleep(20);
        }
        return replies.length() == 0 ? null : replies.toString();
    }
}
