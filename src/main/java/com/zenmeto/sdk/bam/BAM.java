/*
 * Builds each event as a JSON object on the calling thread, reading EnvConfig at that moment. It
 * then posts the event from one shared single-thread executor, so events go out one at a time, in
 * the order sendEvent was called. A failed send or a non-200 response is logged through Logger and
 * not retried, and the caller is never told.
 */
package com.zenmeto.sdk.bam;

import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.interactors.UrlConnUtil;
import com.zenmeto.sdk.utils.EnvConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Analytics events: when EnvConfig has BAM enabled, each event is posted in order, off the calling
 * thread, to the BAM topic of the configured environment with the BAM uid, client and component.
 */
public class BAM {

    private static final String TAG = "BAM";
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    public static void sendEvent(BamTypes type, String value) {
        final EnvConfig config = EnvConfig.getInstance();
        // With BAM disabled, nothing is built or queued.
        if (!config.isBamEnabled()) {
            return;
        }
        final JSONObject event = new JSONObject();
        try {
            // A null value is kept as an explicit JSON null instead of dropping the key. The
            // timestamp is local time with milliseconds and a numeric offset such as +0100. A new
            // SimpleDateFormat is made per call because the class is not thread-safe, and
            // Locale.US keeps the digits ASCII.
            event.put("uid", config.getBamUID())
                    .put("clientId", config.getBamClientId())
                    .put("component", config.getBamIdComponent())
                    .put("code", type.getId())
                    .put("type", type.name())
                    .put("description", type.getDescription())
                    .put("value", value == null ? JSONObject.NULL : value)
                    .put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        } catch (JSONException e) {
            Logger.getInstance().error(TAG, e.toString());
            return;
        }
        // The URL and bearer are read now, so a config change after this call does not affect an
        // event already queued.
        final String url = config.getBasePath() + "kafka/publish/bam";
        final String bearer = config.needBearer() ? config.getBearer() : null;
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpsURLConnection conn = UrlConnUtil.getConn(url, UrlConnUtil.POST, 45000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    if (bearer != null) {
                        conn.setRequestProperty("Authorization", "Bearer " + bearer);
                    }
                    try (OutputStream out = conn.getOutputStream()) {
                        // try-with-resources closes the body stream before the response code is
                        // read.
                        out.write(event.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = conn.getResponseCode();
                    // Only 200 counts as accepted; a 201 or 204, for example, is still logged as
                    // not accepted.
                    if (status != HttpsURLConnection.HTTP_OK) {
                        Logger.getInstance().error(TAG, "BAM event not accepted: " + status);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.getInstance().error(TAG, e.toString());
                }
            }
        });
    }
}
