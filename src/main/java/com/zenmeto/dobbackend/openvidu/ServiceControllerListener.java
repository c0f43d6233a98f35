package com.zenmeto.dobbackend.openvidu;

import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

/**
 * Callbacks of the OpenVidu backend calls made by ServiceController: the join and recording
 * steps (Volley) and the leave calls (HttpURLConnection).
 */
public interface ServiceControllerListener {

    interface RecodingSteps {
        void onRecodingStepSuccess(String response);

        void onRecodingStepFailure(VolleyError errorCode);

        void onRecodingStepExceptionFailure(Exception error);
    }

    interface ListenerLeave {
        void onListenerLeaveSuccess(String response);

        void onListenerLeaveConnectionFailure(HttpURLConnection error) throws java.io.IOException;

        void onListenerLeaveExceptionFailure(Exception error);
    }
}
