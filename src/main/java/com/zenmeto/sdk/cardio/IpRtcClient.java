/*
 * Carries signalling over one direct TCP connection to the address in the room id. A single-thread
 * executor runs the connect, each send and the disconnect in the order they are called, while a
 * separate reader thread parses incoming lines and passes them to onMessage. The socket field is
 * the shared state: the reader clears it at end of stream or on error, and the disconnect clears
 * it before closing, so whichever side clears it first decides whether a close or an error is
 * reported.
 */
package com.zenmeto.sdk.cardio;

import com.zenmeto.sdk.model.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Signalling straight to a peer whose room name is its address ("ip" or "ip:port", port 8888 by
 * default): one TCP connection carrying one JSON message per line both ways. The side that
 * connects makes the offer.
 */
public class IpRtcClient extends RtcClient {

    private static final String TAG = IpRtcClient.class.getSimpleName();
    /**
     * Used when the room id has no ":port" suffix.
     */
    private static final int DEFAULT_PORT = 8888;
    /**
     * Milliseconds, so a peer that does not accept within 10 s ends in onChannelError.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    /** An IPv4 address or "localhost", with an optional port. */
    public static final Pattern IP_PATTERN = Pattern.compile(
            "^(localhost|((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d))(:\\d+)?$");

    /**
     * A single thread means a send issued while the connect is still pending waits behind it and
     * then finds the socket set.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Volatile because it is written on the executor thread and read and cleared on the reader
     * thread.
     */
    private volatile Socket socket;

    public IpRtcClient(RtcClientEvents events) {
        super(events);
    }

    @Override
    public void connectToRoom(final ConnectionParams connectionParameters, String token) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                String room = connectionParameters.roomId;
                int colon = room.lastIndexOf(':');
                String host = colon < 0 ? room : room.substring(0, colon);
                int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(room.substring(colon + 1));
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                    // The socket is published only after the connect succeeds, so sends never see
                    // a half-open socket.
                    socket = s;
                } catch (IOException e) {
                    events.onChannelError("Failed to connect to " + room + ": " + e.getMessage());
                    return;
                }
                // Reading gets its own thread because readLine blocks, which would otherwise hold
                // up every queued send.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read();
                    }
                }, "ip-rtc-reader").start();
                // This callback runs on the executor thread, not the main thread.
                events.onConnectedToRoom(new SignalingParams(new ArrayList<String>(), true, null, null, null));
            }
        });
    }

    private void read() {
        // The field may be cleared at any time by the disconnect, so the reader works on a local
        // copy.
        Socket s = socket;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Blank lines are skipped; any other line must be one whole JSON object, or the
                // reader stops through the error path.
                if (!line.trim().isEmpty()) {
                    onMessage(new JSONObject(line));
                }
            }
            // A socket still set at end of stream means the peer closed the connection, so
            // onChannelClose is reported once.
            if (socket != null) {
                socket = null;
                events.onChannelClose();
            }
        } catch (IOException | JSONException e) {
            // A null socket means the disconnect closed it and caused this exception, so no error
            // is reported.
            if (socket != null) {
                socket = null;
                events.onChannelError("Connection lost: " + e.getMessage());
            }
        }
    }

    @Override
    protected void send(final JSONObject message) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                if (s == null) {
                    // After the disconnect, messages are dropped without any event.
                    return;
                }
                try {
                    OutputStream out = s.getOutputStream();
                    // The trailing newline frames the message for the peer's line reader.
                    out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    events.onChannelError("Message not sent: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                // Cleared before the close so the reader, which fails once the socket closes,
                // stays silent.
                socket = null;
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        Logger.getInstance().error(TAG, e.toString());
                    }
                }
            }
        });
        // Queued tasks, the close included, still run, but any later connect or send is rejected
        // by the executor.
        sender.shutdown();
    }
}
