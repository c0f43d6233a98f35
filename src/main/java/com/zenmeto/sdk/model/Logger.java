/*
 * Writes each log line to Android's Log at its level and then, once a sender has been set, passes
 * the same type, tag and message on to that sender. One lazily created instance serves the whole
 * process.
 */
package com.zenmeto.sdk.model;

import android.util.Log;

import com.zenmeto.doblogger.library.entities.LogType;
import com.zenmeto.sdk.logger.LogSender;

/**
 * The old SDK's log: each line goes to android.util.Log and, once a LogSender is set, to that
 * sender, which decides whether it reaches the log server.
 */
public class Logger {

    private static Logger instance;

    /**
     * Volatile, so a sender set on one thread is seen by logging threads without locking.
     */
    private volatile LogSender logSender;

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void setLogSender(LogSender logSender) {
        this.logSender = logSender;
    }

    public void log(String tag, String message) {
        debug(tag, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
        send(LogType.DEBUG, tag, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
        send(LogType.INFO, tag, message);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
        send(LogType.WARNING, tag, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
        send(LogType.ERROR, tag, message);
    }

    private void send(LogType type, String tag, String message) {
        // Read once into a local, so a sender cleared between the check and the call cannot cause
        // a null dereference.
        LogSender sender = logSender;
        if (sender != null) {
            sender.send(type, tag, message);
        }
    }
}
