/*
 * Runs each backend request on a shared worker pool and sends JSON over HTTPS. The URL is built
 * from EnvConfig's base path and, for results and uploads, from the Session's user id. The private
 * call method does the HTTP work for every operation and returns a Reply. Each operation treats
 * code 0 as success and first stores what it needs in the Session's identification. Otherwise it
 * reports the backend's code and description, and either way posts a listener callback to the main
 * looper. Calls depend on one another: newDevice yields the auth token that uploads append as t,
 * and newTransaction yields the user id that results and uploads put in their path.
 */
package com.zenmeto.sdk.model.interactors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenmeto.sdk.model.DocumentUploadRequest;
import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.NewTransactionRequest;
import com.zenmeto.sdk.model.ResultsResponse;
import com.zenmeto.sdk.model.SaasIdentification;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.utils.EnvConfig;
import com.zenmeto.sdk.utils.ObStrings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Calls the backend of EnvConfig's environment over HTTPS (with the bearer when one is set), off the
 * main thread, and keeps what it hands out (tokens, user id) in the Session's identification.
 */
public class SaasInteractorImpl implements SaasInteractor {

    private static final String TAG = SaasInteractorImpl.class.getSimpleName();
    /**
     * Passed to UrlConnUtil.getConn for the metadata calls; uploads use UPLOAD_TIMEOUT, twice as
     * long, since their bodies carry base64 documents.
     */
    private static final int TIMEOUT = 45000;
    private static final int UPLOAD_TIMEOUT = 90000;
    /**
     * Size of each write of a request body and each read of a reply, and so also the progress
     * step: a 20,000-byte body is reported as 8192, 8192 and 3616.
     */
    private static final int CHUNK = 8192;
    /** The backend could not be reached or answered something unreadable. */
    private static final int CONNECTION_ERROR = -1000;

    /**
     * Static, so every instance shares one pool; a cached pool starts a thread when none is idle,
     * so calls can run in parallel and finish in any order.
     */
    private static final ExecutorService CALLS = Executors.newCachedThreadPool();

    private final InteractorListener listener;
    private final ObStrings strings;
    /**
     * Bound to the main looper; every listener callback goes through it, so the listener runs on
     * the main thread whichever worker did the request.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public SaasInteractorImpl(InteractorListener listener, Context context) {
        this.listener = listener;
        this.strings = new ObStrings(context);
    }

    /**
     * A backend reply: its code and description, and its "response" object (null when absent); an
     * HTTP refusal has the HTTP status as code and no description.
     */
    private static final class Reply {
        /**
         * The backend's code, where 0 means success, or the HTTP status of a refused request.
         */
        final int code;
        final String description;
        /**
         * The whole reply text, kept because results parses it as a whole rather than using the
         * response object.
         */
        final String body;
        final JSONObject response;

        Reply(int code, String description, String body, JSONObject response) {
            this.code = code;
            this.description = description;
            this.body = body;
            this.response = response;
        }
    }

    private interface Progress {
        void sent(int count);
    }

    /**
     * Sets the JSON headers and the bearer, writes the body if there is one, and reads the reply
     * only on HTTP 200. A 200 whose text is not JSON, or has no numeric code, throws
     * JSONException, which each caller turns into CONNECTION_ERROR. The connection is disconnected
     * on every path, including thrown ones.
     */
    private Reply call(String url, String method, String body, int timeout, Progress progress) throws Exception {
        HttpsURLConnection conn = UrlConnUtil.getConn(url, method, timeout);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        if (EnvConfig.getInstance().needBearer()) {
            conn.setRequestProperty("Authorization", "Bearer " + EnvConfig.getInstance().getBearer());
        }
        try {
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Must be set before the output stream is opened; it declares the UTF-8 byte
                // length, not the string length, and lets the body stream out without being
                // buffered whole.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    for (int offset = 0; offset < bytes.length; offset += CHUNK) {
                        int count = Math.min(CHUNK, bytes.length - offset);
                        out.write(bytes, offset, count);
                        if (progress != null) {
                            // Counts are UTF-8 bytes of the chunk just written; for an ASCII body
                            // such as base64 that equals characters.
                            progress.sent(count);
                        }
                    }
                }
            }
            int status = conn.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                // reached but refused (e.g. 401 for a wrong bearer): the HTTP status is the call's status
                return new Reply(status, null, null, null);
            }
            String text;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[CHUNK];
                // read returns -1 at end of stream, which ends the loop; with a non-empty buffer
                // it never returns 0.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
                text = buffer.toString("UTF-8");
            }
            JSONObject json = new JSONObject(text);
            // optString gives an empty description when absent, so only an HTTP refusal leaves the
            // description null.
            return new Reply(json.getInt("code"), json.optString("description", ""), text, json.optJSONObject("response"));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * User-facing text for an unreachable backend, also used as the error text of an HTTP refusal,
     * which carries no description.
     */
    private String connectionError() {
        return strings.getText("zenmeto_upload_conn_failed");
    }

    private void post(Runnable runnable) {
        main.post(runnable);
    }

    private String userPath(String operation) {
        SaasIdentification id = Session.get().getSaasIdentification();
        // The user id comes from the Session, so results and uploads rely on newTransaction having
        // stored it first.
        return EnvConfig.getInstance().getBasePath() + "dob-api/transaction/" + id.getUserId() + "/" + operation;
    }

    @Override
    public void newDevice(final String deviceId) {
        CALLS.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                String error;
                try {
                    Reply reply = call(EnvConfig.getInstance().getBasePath() + "dob-api/device/new?t=" + deviceId,
                            UrlConnUtil.POST, "{}", TIMEOUT, null);
                    // Success needs code 0, a response object and a non-empty tokenAuth. A code 0
                    // reply without the token falls through and is reported as an error with
                    // status 0 and the backend's description.
                    if (reply.code == 0 && reply.response != null && !reply.response.optString("tokenAuth").isEmpty()) {
                        // Stored before the finish callback is posted, so the listener and later
                        // uploads already see the token.
                        Session.get().getSaasIdentification().setTokenAuth(reply.response.getString("tokenAuth"));
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNewDeviceFinish();
                            }
                        });
                        return;
                    }
                    status = reply.code;
                    // A null description marks an HTTP refusal: the status is then the HTTP
                    // status, and the error is the connection-failed text.
                    error = reply.description != null ? reply.description : connectionError();
                } catch (Exception e) {
                    Logger.getInstance().error(TAG, "newDevice: " + e);
                    status = CONNECTION_ERROR;
                    error = connectionError();
                }
                // Final copies are needed because the anonymous Runnable can only capture
                // effectively final locals, and status and error are assigned on two paths.
                final int finalStatus = status;
                final String finalError = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNewDeviceError(finalError, finalStatus);
                    }
                });
            }
        });
    }

    @Override
    public void newTransaction(final NewTransactionRequest request) {
        CALLS.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                String error;
                try {
                    Reply reply = call(EnvConfig.getInstance().getBasePath() + "dob-api/transaction/new",
                            UrlConnUtil.POST, request.getJson(), TIMEOUT, null);
                    if (reply.code == 0 && reply.response != null) {
                        SaasIdentification id = Session.get().getSaasIdentification();
                        // getString throws when userID or tokenDob is missing; the catch below
                        // then reports CONNECTION_ERROR instead of the backend's code.
                        id.setUserId(reply.response.getString("userID"));
                        id.setTokenDob(reply.response.getString("tokenDob"));
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNewTransactionFinish();
                            }
                        });
                        return;
                    }
                    status = reply.code;
                    error = reply.description != null ? reply.description : connectionError();
                } catch (Exception e) {
                    Logger.getInstance().error(TAG, "newTransaction: " + e);
                    status = CONNECTION_ERROR;
                    error = connectionError();
                }
                final int finalStatus = status;
                final String finalError = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNewTransactionError(finalError, finalStatus);
                    }
                });
            }
        });
    }

    @Override
    public void results() {
        CALLS.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                String error;
                try {
                    Reply reply = call(userPath("results"), UrlConnUtil.GET, null, TIMEOUT, null);
                    if (reply.code == 0) {
                        // Parses the full reply text; if parsing throws, the catch reports
                        // CONNECTION_ERROR.
                        final ResultsResponse results = ResultsResponse.fromJson(reply.body);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResults(results);
                            }
                        });
                        return;
                    }
                    status = reply.code;
                    error = reply.description != null ? reply.description : connectionError();
                } catch (Exception e) {
                    Logger.getInstance().error(TAG, "results: " + e);
                    status = CONNECTION_ERROR;
                    error = connectionError();
                }
                final int finalStatus = status;
                final String finalError = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResultsError(finalError, finalStatus);
                    }
                });
            }
        });
    }

    @Override
    public void uploadFile(boolean isFileUpload, String type, String base64) {
        upload(isFileUpload, "upload", new DocumentUploadRequest(type, base64));
    }

    @Override
    public void uploadAndCheckFile(boolean isFileUpload, String type, String base64) {
        // Unlike uploadFile, this goes to uploadcheckdoc and the request also carries EnvConfig's
        // source and identifiers.
        upload(isFileUpload, "uploadcheckdoc", new DocumentUploadRequest(type, base64,
                EnvConfig.getInstance().getSource(), EnvConfig.getInstance().getIdentifiers()));
    }

    private void upload(final boolean isFileUpload, final String operation, final DocumentUploadRequest request) {
        CALLS.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                String error;
                try {
                    // The auth token from newDevice goes in the query string, after the path that
                    // holds the user id.
                    String url = userPath(operation) + "?t=" + Session.get().getSaasIdentification().getTokenAuth();
                    Reply reply = call(url, UrlConnUtil.POST, request.build(), UPLOAD_TIMEOUT, new Progress() {
                        @Override
                        public void sent(final int count) {
                            // Each increment is posted from this worker to the same main-thread
                            // queue before the final callback, so the listener gets every
                            // increment before finish or error.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onUpdateProgress(count);
                                }
                            });
                        }
                    });
                    if (reply.code == 0) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUploadFinish(isFileUpload);
                            }
                        });
                        return;
                    }
                    status = reply.code;
                    error = reply.description != null ? reply.description : connectionError();
                } catch (Exception e) {
                    // Logged with the operation name, since upload and uploadcheckdoc share this
                    // method.
                    Logger.getInstance().error(TAG, operation + ": " + e);
                    status = CONNECTION_ERROR;
                    error = connectionError();
                }
                final int finalStatus = status;
                final String finalError = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUploadError(isFileUpload, finalError, finalStatus);
                    }
                });
            }
        });
    }
}
