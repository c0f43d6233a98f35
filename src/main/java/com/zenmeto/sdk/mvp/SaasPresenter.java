/*
 * Drives the SDK's request flows and relays interactor callbacks to the view. Each command resets
 * the shared retryCount and calls the interactor. Each error callback increments that counter,
 * then either schedules the same call again after 2 or 4 seconds or reports to the view. Batch
 * uploads consume pendingDocumentTypes one entry per finish callback, while single-file uploads
 * keep their arguments in uploadPath and uploadKey for retries. Progress ticks reach the view on
 * the main thread through ProgressHandler.
 */
package com.zenmeto.sdk.mvp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenmeto.sdk.model.Logger;
import com.zenmeto.sdk.model.NewTransactionRequest;
import com.zenmeto.sdk.model.ResultsResponse;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.model.interactors.SaasInteractor;
import com.zenmeto.sdk.model.interactors.SaasInteractorImpl;
import com.zenmeto.sdk.utils.ObStrings;

import java.util.List;
import java.util.concurrent.Semaphore;

public class SaasPresenter implements SaasMVP.Presenter, SaasInteractor.InteractorListener {

    private static final String TAG = SaasPresenter.class.getSimpleName();
    /**
     * The counter is incremented before the check, so with 3 a call is tried at most three times:
     * failures 1 and 2 retry, and failure 3 reaches the view.
     */
    private static final Integer MAX_RETRIES = 3;
    private SaasMVP.View view;
    private SaasInteractor interactor;
    /**
     * Shared by every flow; each command resets it unless the call is itself a retry, as marked by
     * batchRetry or by a pending uploadPath and uploadKey.
     */
    private Integer retryCount = 0;
    private String deviceId;
    private NewTransactionRequest transaction;
    private ObStrings strings;

    private ProgressHandler progressHandler;
    private List<String> pendingDocumentTypes;
    /**
     * Arguments of the pending single-file upload. While they are non-null, uploadFile and
     * uploadAndCheckFile keep retryCount; they are cleared on finish or on the final error.
     */
    private String uploadPath = null;
    private String uploadKey = null;
    /**
     * Set only while a scheduled batch retry runs uploadData, so that call keeps retryCount
     * instead of resetting it.
     */
    private boolean batchRetry = false;


    public SaasPresenter(SaasMVP.View view, Context context) {
        this.view = view;

        strings = new ObStrings(context);
        progressHandler = new ProgressHandler(view);
        interactor = new SaasInteractorImpl(this, context);
    }

    /*NewDeviceMVP*/

    @Override
    public void newDevice(String deviceId, String transactionId) {
        this.deviceId = deviceId;
        retryCount = 0;
        interactor.newDevice(deviceId);
    }

    /*onNewDeviceInteractor*/

    @Override
    public void onNewDeviceError(final String error, final int status) {
        retryCount++;
        if (retryCount < MAX_RETRIES) {
            // new Handler() binds to the calling thread's Looper, so this callback must arrive on
            // a thread that has one; status -1000 waits 4000 ms, anything else 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Status -3 still counts and waits, but the delayed task then skips the call,
                    // so neither a retry nor a view error follows.
                    if (status != -3) {
                        interactor.newDevice(deviceId);
                    }
                }
            },(status == -1000 ? 4000 : 2000));
        } else {
            view.onNewDeviceError(error);
        }
    }

    @Override
    public void onNewDeviceFinish() {

            // Exceptions thrown by the view are logged rather than passed back to the interactor
            // that called.
            try {
                view.onNewDeviceFinish();
            } catch (Exception e) {
                Logger.getInstance().log(TAG, e.toString());
            }
    }

    /*NewTransactionMVP*/

    @Override
    public void newTransaction(NewTransactionRequest data) {
        transaction = data;
        retryCount = 0;
        interactor.newTransaction(data);
    }

    /*onNewTransactionInteractor*/

    @Override
    public void onNewTransactionError(final String error, final int status) {
        retryCount++;
        if (retryCount < MAX_RETRIES) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    interactor.newTransaction(transaction);
                }
            },(status == -1000 ? 4000 : 2000));
        } else {
            view.onNewTransactionError(error);
        }
    }

    @Override
    public void onNewTransactionFinish() {

            try {
                view.onNewTransactionOk();
            } catch (Exception e) {
                Logger.getInstance().log(TAG, e.toString());
            }

    }

    /*Results*/

    @Override
    public void onResults(ResultsResponse response) {
        view.onResults(response);
    }

    @Override
    public void onResultsError(final String error, final int status) {

        retryCount++;
        // Results allow more attempts than the other flows: after results() resets the count,
        // failures 1 to 9 retry and the tenth reports to the view.
        if (retryCount < 10) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    interactor.results();
                }
            },(status == -1000 ? 4000 : 2000));
        } else {
            view.onResultsError(error, status);
        }
    }

    /*View*/

    @Override
    public void onUpdateProgress(final int progress) {
        // Ticks may arrive off the main thread; a message with what 0 and the value under the key
        // tick hands them to ProgressHandler on the main looper.
        Message msg = new Message();
        msg.what = 0;
        Bundle bundle = new Bundle();
        bundle.putInt("tick", progress);
        msg.setData(bundle);
        progressHandler.sendMessage(msg);
    }

    /*onUploadDataInteractor*/

    @Override
    public void onUploadError(boolean uploadAndCheck, String error, int status) {

        retryCount++;
        // In session upload-and-check mode, no upload error is retried: the pending single-file
        // state is cleared and the view is told at once.
        if (Session.get().isUploadAndCheck()) {
            uploadPath = null;
            uploadKey = null;
            view.onUploadError(status, error);
        } else {
            if (uploadAndCheck) {
                if (retryCount < MAX_RETRIES) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Retries go through uploadFile with the stored arguments; because
                            // uploadPath is still set, retryCount is not reset there.
                            uploadFile(uploadPath, uploadKey);
                        }
                    },(status == -1000 ? 4000 : 2000));
                } else {
                    uploadPath = null;
                    uploadKey = null;
                    view.onUploadError(status, error);
                }
            } else {
                if (retryCount < MAX_RETRIES) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // batchRetry is true only during the synchronous part of uploadData,
                            // which re-reads the workflow's list, so the batch starts again from
                            // its first document.
                            batchRetry = true;
                            uploadData();
                            batchRetry = false;
                        }
                    },(status == -1000 ? 4000 : 2000));
                } else {
                    view.onUploadError(status, error);
                }
            }
        }
    }

    @Override
    public void onUploadFinish(boolean isFileUpload) {
        // true ends a single-file upload; false means one batch document is done and the next one
        // is started.
        if (isFileUpload) {
            uploadPath = null;
            uploadKey = null;
            view.onUploadFinish();
        } else {
            uploadNextDocument();
        }
    }

    @Override
    public void results() {
        retryCount = 0;
        interactor.results();
    }

    public void setProgressMessage(String message) {
        try {
            view.setProgressMessage(message);
        } catch (Exception e) {
        }
    }

    @Override
    public void uploadAndCheckFile(String lang, String documentId) {

        // Both fields null means this is a fresh request rather than a retry, so the attempt count
        // starts over.
        if (uploadPath == null && uploadKey == null) {
            retryCount = 0;
        }
        view.resetProgress();
        uploadPath = lang;
        uploadKey = documentId;
        interactor.uploadAndCheckFile(true, lang, documentId);
    }

    @Override
    public void uploadData() {
        if (!batchRetry) {
            retryCount = 0;
        }
        view.resetProgress();
        // uploadNextDocument consumes this list in place; a null list is reported there as an
        // upload error with status -1.
        pendingDocumentTypes = Session.get().getWorkflow().getDocumentTypesForSending();
        int totalFiles = pendingDocumentTypes == null ? 0 : pendingDocumentTypes.size();
        uploadNextDocument();
    }

    @Override
    public void uploadFile(String lang, String documentId) {

        if (uploadPath == null && uploadKey == null) {
            retryCount = 0;
        }
        view.resetProgress();
        uploadPath = lang;
        uploadKey = documentId;
        interactor.uploadFile(true, lang, documentId);
    }

    /**
     * Posting to the main looper runs the next step as a later message instead of nesting it
     * inside uploadNextDocument.
     */
    private void postUploadFinish() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onUploadFinish(false);
            }
        });
    }

    /**
     * Takes the head of pendingDocumentTypes and starts its upload; each interactor finish with
     * false returns here through onUploadFinish, and an empty list ends the batch. Example:
     * [img_doc_front, other, img_selfie] uploads the front, skips other through postUploadFinish,
     * uploads the selfie, then finds the list empty and calls the view's onUploadFinish.
     */
    private void uploadNextDocument() {
        String documentId;
        try {
            documentId = pendingDocumentTypes.get(0);
        } catch (IndexOutOfBoundsException e) {
            view.onUploadFinish();
            return;
        } catch (NullPointerException e) {
            view.onUploadError(-1, strings.getText("zenmeto_upload_conn_failed"));
            return;
        }

        switch (documentId) {
            case "img_doc_front":
                // The head is removed before the upload starts, so the next finish callback moves
                // on to the following entry.
                pendingDocumentTypes.remove(0);
                // Front and reverse scans use upload-and-check only when the session asks for it
                // and either there is no workflow or it sends after the step; selfies always use a
                // plain upload.
                if (Session.get().isUploadAndCheck() && (Session.get().getWorkflow() == null || Session.get().getWorkflow().sendAfterStep())) {
                    interactor.uploadAndCheckFile(false, documentId, Session.get().getScanFrontInBase64());
                } else {
                    interactor.uploadFile(false, documentId, Session.get().getScanFrontInBase64());
                }
                break;
            case "img_doc_reverse":
                pendingDocumentTypes.remove(0);
                if (Session.get().isUploadAndCheck() && (Session.get().getWorkflow() == null || Session.get().getWorkflow().sendAfterStep())) {
                    interactor.uploadAndCheckFile(false, documentId, Session.get().getScanBackInBase64());
                } else {
                    interactor.uploadFile(false, documentId, Session.get().getScanBackInBase64());
                }
                break;
            case "img_selfie":
                pendingDocumentTypes.remove(0);
                interactor.uploadFile(false, documentId, Session.get().getFacialScanResultInBase64());
                break;
            default:
                // Unknown identifiers are dropped without an upload, and the batch advances as if
                // one had finished.
                pendingDocumentTypes.remove(0);
                postUploadFinish();
                break;
        }
    }

    private static class ProgressHandler extends Handler {

        private SaasMVP.View view;
        /**
         * One permit serialises view updates; if acquire is interrupted, that tick is dropped.
         */
        private final Semaphore semaphore = new Semaphore(1);

        public ProgressHandler(SaasMVP.View view) {
            super(Looper.getMainLooper());
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 0 is handled; other messages are ignored.
            switch (msg.what) {
                case 0:
                    try {
                        semaphore.acquire();
                        int progress = msg.getData().getInt("tick");
                        if (view != null) {
                            view.updateProgress(progress);
                        }
                        semaphore.release();
                    } catch (InterruptedException e) {
                        // Ignore
                    }
            }
        }
    }
}
