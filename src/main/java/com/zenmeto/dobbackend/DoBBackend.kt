/*
 * Declares the onboarding backend's client API: which server to use, which kind of evidence an
 * upload carries, and five calls that each report through their own listener with an ok or finish
 * callback or an error callback carrying an ErrorCode. The upload listeners also hear a reset and
 * then percentage updates before the outcome. The values one call returns feed the later ones: a
 * new transaction yields a user id and token, newDevice takes that token and yields an auth token,
 * and the uploads take the user id and auth token.
 */
package com.zenmeto.dobbackend

import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.entities.NewTransactionRequest
import com.zenmeto.dobbackend.library.entities.ResultsResponse

/**
 * The onboarding backend: transactions, device registration, evidence uploads and results.
 * Every listener is called back on the main thread, except the upload-and-check progress, which
 * comes from the worker thread.
 */
interface DoBBackend {

    enum class Environment { PRE, PRO, API, DES, DEMO }

    /** What an upload holds; [wireName] is the backend's evidenceType. */
    enum class TypeFile(val wireName: String) {
        /**
         * Only wireName reaches the backend, so renaming a constant changes nothing on the wire
         * but changing a string alters what the backend receives.
         */
        TYPE_FILE_FRONT("img_doc_front"),
        TYPE_FILE_BACK("img_doc_reverse"),
        TYPE_FILE_PASSPORT("img_passport"),
        TYPE_CERTIFICATE("img_certificate"),
        TYPE_FILE_SELFIE("img_selfie"),
        TYPE_FILE_DATA_MRZ("data_mrz"),
        TYPE_FILE_DATA_NFC("data_nfc")
    }

    interface DoBBackendListener {

        interface NewTransactionListener {
            /**
             * The implementation fills tokenDbo with the reply's tokenDob, which newDevice then
             * takes.
             */
            fun onNewTransactionOk(jsonResponse: String, userID: String, tokenDbo: String)
            fun onNewTransactionError(errorCode: ErrorCode)
        }

        interface NewDeviceListener {
            fun onNewDeviceFinish(jsonResponse: String, tokenAuth: String)
            fun onNewDeviceError(errorCode: ErrorCode)
        }

        interface UploadFileListener {
            /**
             * Called first, before any progress update.
             */
            fun onResetProgressUploadFile()
            fun updateProgressUploadFile(percentage: Int)
            fun onUploadFileError(errorCode: ErrorCode)
            fun onUploadFileFinish(jsonResponse: String)
        }

        interface UploadAndCheckFileListener {
            fun onResetProgressUploadAndCheckFile()
            fun updateProgressUploadAndCheckFile(percentage: Int)
            fun onUploadAndCheckFileError(errorCode: ErrorCode)
            fun onUploadAndCheckFileFinish(jsonResponse: String)
        }

        interface ResultsListener {
            fun onResultsOk(jsonResponse: String, resultsResponse: ResultsResponse)
            fun onResultsError(errorCode: ErrorCode)
        }
    }

    fun newTransaction(listener: DoBBackendListener.NewTransactionListener, request: NewTransactionRequest)

    fun newDevice(listener: DoBBackendListener.NewDeviceListener, tokenDob: String)

    fun uploadFile(listener: DoBBackendListener.UploadFileListener, typeFile: TypeFile, dataInBase64: String,
                   userId: String, tokenAuth: String)

    fun uploadAndCheckFile(listener: DoBBackendListener.UploadAndCheckFileListener, typeFile: TypeFile,
                           dataInBase64: String, identifiers: ArrayList<String>, userId: String, tokenAuth: String)

    fun results(listener: DoBBackendListener.ResultsListener, userId: String)
}
