package com.zenmeto.sdk.model.interactors;

import com.zenmeto.sdk.model.NewTransactionRequest;
import com.zenmeto.sdk.model.ResultsResponse;

/**
 * The backend calls of the old SDK. Each call answers once through its InteractorListener, on the
 * main thread; a status of -1000 means the backend could not be reached, other statuses are the
 * backend's own codes.
 */
public interface SaasInteractor {

    void newDevice(String deviceId);

    void newTransaction(NewTransactionRequest request);

    void results();

    /** isFileUpload is handed back in the callbacks: true for a single file, false for an item of a batch. */
    void uploadFile(boolean isFileUpload, String type, String base64);

    void uploadAndCheckFile(boolean isFileUpload, String type, String base64);

    interface InteractorListener {

        void onNewDeviceError(String error, int status);

        void onNewDeviceFinish();

        void onNewTransactionError(String error, int status);

        void onNewTransactionFinish();

        void onResults(ResultsResponse response);

        void onResultsError(String error, int status);

        /** increment: characters of the request body sent since the last call. */
        void onUpdateProgress(int increment);

        void onUploadError(boolean isFileUpload, String error, int status);

        void onUploadFinish(boolean isFileUpload);
    }
}
