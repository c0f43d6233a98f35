/*
 * Contract between the SDK's screen and its presenter: the Presenter starts device registration,
 * transaction creation, uploads and result queries, and outcomes and progress come back through
 * the View callbacks.
 */
package com.zenmeto.sdk.mvp;

import com.zenmeto.sdk.model.NewTransactionRequest;
import com.zenmeto.sdk.model.ResultsResponse;

public interface SaasMVP {

    interface View {
        /*Common*/
        void resetProgress();

        /**
         * status is the numeric code passed with the failed upload; the presenter passes -1 when
         * there is no document list.
         */
        void onUploadError(int status, String errorMessage);

        void updateProgress(final int progress);

        /*New Device*/
        void onNewDeviceFinish();
        void onNewDeviceError(String error);
        /*New Transaction*/
        void onNewTransactionOk();

        void onNewTransactionError(String error);

        /*Upload Data*/
        void onUploadFinish();

        /*Results*/
        void onResults(ResultsResponse response);

        /**
         * Called once result retries are used up, with the last error text and status.
         */
        void onResultsError(String type, int status);

        void setProgressMessage(String message);
    }

    interface Presenter {
        /*New Device*/
        void newDevice(String deviceId, String uid);
        /*New Transaction*/
        void newTransaction(NewTransactionRequest data);

        /*Upload Data*/
        void uploadData();
        void uploadFile(String lang, String documentId);
        void uploadAndCheckFile(String lang, String documentId);

        /*Results*/
        void results();
    }
}
