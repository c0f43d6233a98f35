package com.zenmeto.sdk.model;

import java.util.TimerTask;

/**
 * Scheduled once a second on a Timer: each run while not paused tells the listener the seconds
 * elapsed so far (0, 1, 2, ...); when the given seconds have elapsed it tells onExpired once and
 * cancels itself. Paused runs do not count. The listener is called on the Timer's thread.
 */
public class CountdownTask extends TimerTask {

    public interface CountdownListener {
        void onTick(long elapsedSeconds);

        void onExpired();
    }

    private final long seconds;
    private final CountdownListener listener;
    private long elapsed = 0;
    private volatile boolean paused = false;
    private boolean expired = false;

    public CountdownTask(long seconds, CountdownListener listener) {
        this.seconds = seconds;
        this.listener = listener;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    @Override
    public void run() {
        if (paused || expired) {
            return;
        }
        if (elapsed >= seconds) {
            expired = true;
            cancel();
            listener.onExpired();
            return;
        }
        listener.onTick(elapsed);
        elapsed++;
    }
}
