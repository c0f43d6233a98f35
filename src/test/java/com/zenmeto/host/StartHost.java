package com.zenmeto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.zenmeto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * The README's start command: runs the Cordova host under Robolectric and hands a plugin action with its JSON
 * arguments to PluginManager.exec, as the JS bridge does. The activity the plugin starts is shown, and so is each
 * screen of the onboarding, whichever shown screen starts it; a user waits while a progress dialog shows, then
 * presses the button of the welcome, instructions and end screens (the capture screens ask for the camera and wait).
 * Prints each screen and the plugin's reply (none while a screen waits). The stand-in backend answers on this machine
 * (backend.transactions seeds the transactions the host app already has).
 * Properties: service (default StartSdkDob), action (default start), args (a file with the JSON array).
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    private static final int[] BUTTONS = {R.id.bt_init_finish, R.id.bt_instructions, R.id.bt_open_camera,
            R.id.bt_instructions_continue};

    @Test
    public void run() throws Exception {
        String service = System.getProperty("service", "StartSdkDob");
        String action = System.getProperty("action", "start");
        String args = new String(Files.readAllBytes(Paths.get(System.getProperty("args", "examples/start.json"))),
                StandardCharsets.UTF_8);
        BackendServer.start(443);
        PluginCall call = PluginCall.exec(service, action, args);
        try {
            Activity launched = call.launched();
            System.out.println("screen: " + launched.getClass().getName());
            List<Activity> shown = new ArrayList<>();
            shown.add(launched);
            while (!launched.isFinishing()) {
                PluginCall.waitFor(60000, () -> launched.isFinishing() || starter(shown) != null);
                if (!launched.isFinishing()) {
                    Activity screen = next(starter(shown));
                    if (screen != null) {
                        shown.add(screen);
                        PluginCall.waitFor(60000, () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
                        press(screen);
                    }
                }
            }
            call.returnResult(launched, 1000);
        } catch (AssertionError e) {
            System.out.println("no more screens: " + e.getMessage());
        }
        try {
            System.out.println("reply: " + call.reply(60000));
        } catch (AssertionError e) {
            System.out.println("reply: none, the call stays open (" + e.getMessage() + ")");
        }
    }

    /** The shown screen that has started another one, if any. */
    private static Activity starter(List<Activity> shown) {
        for (Activity screen : shown) {
            if (shadowOf(screen).peekNextStartedActivity() != null) {
                return screen;
            }
        }
        return null;
    }

    private static Activity next(Activity from) throws ClassNotFoundException {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent.getComponent() == null) {
            System.out.println("  asks: " + intent.getAction() + " "
                    + java.util.Arrays.toString(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("screen: " + type.getName());
        return screen;
    }

    private static void press(Activity screen) {
        for (int id : BUTTONS) {
            View button = screen.findViewById(id);
            if (button != null) {
                System.out.println("  pressed: " + ((android.widget.TextView) button).getText());
                button.performClick();
                return;
            }
        }
    }
}
