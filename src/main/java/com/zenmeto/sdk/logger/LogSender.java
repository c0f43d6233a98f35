/*
 * A call to send builds the line and reads the bearer on the caller's thread, then queues the post
 * on a single worker thread, so lines go out in the order send was called. Each post opens its own
 * connection, sets the headers, writes the line's JSON as UTF-8, reads the response code and
 * disconnects. A failure is written to Android's log and the line is dropped, with no retry.
 */
package com.zenmeto.sdk.logger;

import android.content.Context;

import com.zenmeto.doblogger.library.entities.LogType;
import com.zenmeto.doblogger.library.entities.LoggerRequest;
import com.zenmeto.sdk.model.interactors.UrlConnUtil;
import com.zenmeto.sdk.utils.EnvConfig;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends log lines of the selected types, in order and off the calling thread, to the log uri, whose
 * "{uid}" placeholder takes the extra "uid"; each line is posted with the given headers (and the
 * bearer when one is configured). Nothing is sent unless logging is enabled.
 */
public class LogSender {

    private final Map<String, String> headers;
    private final String uri;
    private final boolean logEnable;
    private final ArrayList<LogType> typesToSend;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public LogSender(Context context, Map<String, String> headers, String uri, Map<String, String> extras,
                     boolean logEnable, boolean logsShow, ArrayList<LogType> typesToSend) {
        // Copied, so later changes to the caller's map do not reach queued posts.
        this.headers = new HashMap<>(headers);
        String uid = extras.get("uid");
        // With uri "logs/{uid}" and uid "ab" the target is "logs/ab"; without a uid it becomes
        // "logs/".
        this.uri = uri.replace("{uid}", uid == null ? "" : uid);
        this.logEnable = logEnable;
        // A null list becomes an empty one, and with an empty list send drops every line.
        this.typesToSend = typesToSend == null ? new ArrayList<LogType>() : new ArrayList<>(typesToSend);
    }

    public void send(LogType type, String tag, String message) {
        if (!logEnable || !typesToSend.contains(type)) {
            return;
        }
        // Stamped when send is called, not when the post runs, using the pattern's format with the
        // zone offset.
        final LoggerRequest line = new LoggerRequest(type, tag, message,
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        // Read at this point, so a bearer set after this call does not apply to this line.
        final String bearer = EnvConfig.getInstance().needBearer() ? EnvConfig.getInstance().getBearer() : null;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection conn = null;
                try {
                    conn = UrlConnUtil.getConn(uri, UrlConnUtil.POST, 45000);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (bearer != null) {
                        conn.setRequestProperty("Authorization", "Bearer " + bearer);
                    }
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(line.toJSON().getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the response code completes the request; the code itself is not
                    // checked.
                    conn.getResponseCode();
                } catch (Exception e) {
                    // Errors are written to Android's log and do not reach the caller of send.
                    android.util.Log.e("LogSender", e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
