/*
 * Drives CountdownTask by calling run() by hand, each call standing for one second, with no timer
 * involved.
 */
package com.zenmeto.sdk;

import static org.junit.Assert.assertEquals;

import com.zenmeto.sdk.model.CountdownTask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The countdown of the capture screens: elapsed seconds, pauses that do not count, one expiry. */
public class CountdownTaskTest {

    @Test
    public void ticksCountElapsedSecondsLeavingPausesOutAndExpireOnce() {
        List<String> heard = new ArrayList<>();
        CountdownTask task = new CountdownTask(3, new CountdownTask.CountdownListener() {
            @Override
            public void onTick(long elapsedSeconds) {
                heard.add("tick " + elapsedSeconds);
            }

            @Override
            public void onExpired() {
                heard.add("expired");
            }
        });
        // Trace: the first run ticks 0, and the two runs while paused add nothing. After resume
        // the runs bring tick 1, tick 2, then expired on the fourth counted run instead of tick 3,
        // and the last two runs add nothing.
        task.run();
        task.pause();
        task.run();
        task.run();
        task.resume();
        for (int second = 0; second < 5; second++) {
            task.run();
        }
        assertEquals(List.of("tick 0", "tick 1", "tick 2", "expired"), heard);
    }
}
