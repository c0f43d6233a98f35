/*
 * Watchdog task for a single connection: when run on its own thread, it sleeps for the timeout in
 * milliseconds and then disconnects the connection.
 */
package com.zenmeto.sdk.model.interactors;

import com.zenmeto.sdk.model.Logger;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class InterruptThread implements Runnable {
    private static final String TAG = InterruptThread.class.getSimpleName();

    private Thread parent;
    private URLConnection conn;
    private long timeout;

    public InterruptThread(Thread parent, URLConnection conn, long timeout) {
        this.parent = parent;
        this.conn = conn;
        this.timeout = timeout;
    }

    public void run() {
        try
        {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, but the method still falls through and disconnects
            // at once.
            Logger.getInstance().log(TAG, e.toString());
        }
        try {
            // Thread has timed out
            ((HttpURLConnection) conn).disconnect();
        } catch (Exception e) {
            // A connection that is not an HttpURLConnection fails the cast, and that failure is
            // only logged.
            Logger.getInstance().log(TAG, e.toString());
        }
    }
}
