/*
 * Implements the backend calls by building one operation object per call and running its blocking
 * startOperation on a new thread. The returned ErrorCode is posted to the main looper, where the
 * outcome is read back from that same operation and handed to the caller's listener. Any non-zero
 * code, from the server or from a local failure, goes to the error callback. Upload-and-check
 * differs: it owns its thread, and its callbacks are forwarded without passing through the main
 * handler.
 */
package com.zenmeto.dobbackend

import android.os.Handler
import android.os.Looper
import com.zenmeto.dobbackend.library.entities.DataConexion
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.entities.NewTransactionRequest
import com.zenmeto.dobbackend.library.interactors.operations.newdeviceoperation.NewDeviceOperationImp
import com.zenmeto.dobbackend.library.interactors.operations.newtransactionoperation.NewTransactionOperationImp
import com.zenmeto.dobbackend.library.interactors.operations.resultsoperation.ResultsOperationImp
import com.zenmeto.dobbackend.library.interactors.operations.uploadandcheckoperation.UploadAndCheckOperationThread
import com.zenmeto.dobbackend.library.interactors.operations.uploadandcheckoperation.UploadAndCheckOperationThreadImp
import com.zenmeto.dobbackend.library.interactors.operations.uploaddataoperation.UploadDataOperation
import com.zenmeto.dobbackend.library.interactors.operations.uploaddataoperation.UploadDataOperationImp

/**
 * Runs each operation on a worker thread and reports its result on the main thread; only code 0
 * counts as success.
 */
class DoBBackendImp private constructor(private val dataConexion: DataConexion) : DoBBackend {

    /**
     * Bound to the main looper whichever thread creates this object, so posted results always run
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        /** [client], when given, is a path segment after the environment's host. */
        fun init(environment: DoBBackend.Environment, client: String? = null, bearer: String): DoBBackend {
            // A null client becomes an empty string, which DataConexion.basePath treats as no
            // extra path segment; client c1 turns the base into the host followed by c1/.
            return DoBBackendImp(DataConexion(environment, client ?: "", bearer))
        }
    }

    /**
     * Each call gets a fresh thread with no pooling; operation runs there, and result runs
     * afterwards on the main thread with the code it returned.
     */
    private fun background(operation: () -> ErrorCode, result: (ErrorCode) -> Unit) {
        Thread {
            val errorCode = operation()
            mainHandler.post { result(errorCode) }
        }.start()
    }

    override fun newTransaction(listener: DoBBackend.DoBBackendListener.NewTransactionListener, request: NewTransactionRequest) {
        val operation = NewTransactionOperationImp(dataConexion, request)
        background(operation::startOperation) { errorCode ->
            if (errorCode.code == 0) {
                // The operation answers -22 for a code-0 reply without a response body, so
                // response is present on this branch.
                val response = operation.newTransactionResponse!!.response!!
                listener.onNewTransactionOk(operation.jsonResponse, response.userID!!, response.tokenDob!!)
            } else {
                listener.onNewTransactionError(errorCode)
            }
        }
    }

    override fun newDevice(listener: DoBBackend.DoBBackendListener.NewDeviceListener, tokenDob: String) {
        val operation = NewDeviceOperationImp(dataConexion, tokenDob)
        background(operation::startOperation) { errorCode ->
            if (errorCode.code == 0) {
                // The operation sets tokenAuth only when the reply code is 0, which is the only
                // case that reaches this line.
                listener.onNewDeviceFinish(operation.jsonResponse, operation.tokenAuth!!)
            } else {
                listener.onNewDeviceError(errorCode)
            }
        }
    }

    override fun uploadFile(listener: DoBBackend.DoBBackendListener.UploadFileListener, typeFile: DoBBackend.TypeFile,
                            dataInBase64: String, userId: String, tokenAuth: String) {
        // Called synchronously on the caller's thread before the worker starts.
        listener.onResetProgressUploadFile()
        val progress = object : UploadDataOperation.UploadDataOperationListener {
            override fun onUpdateProgressUploadFile(progress: Int) {
                // Posted so that progress reported from the worker reaches the listener on the
                // main thread.
                mainHandler.post { listener.updateProgressUploadFile(progress) }
            }
        }
        val operation = UploadDataOperationImp(progress, typeFile.wireName, dataInBase64, dataConexion, userId, tokenAuth)
        background(operation::startOperation) { errorCode ->
            if (errorCode.code == 0) {
                // A null reply from a successful upload is passed on as an empty string.
                listener.onUploadFileFinish(operation.getJsonResponse() ?: "")
            } else {
                listener.onUploadFileError(errorCode)
            }
        }
    }

    override fun uploadAndCheckFile(listener: DoBBackend.DoBBackendListener.UploadAndCheckFileListener,
                                    typeFile: DoBBackend.TypeFile, dataInBase64: String, identifiers: ArrayList<String>,
                                    userId: String, tokenAuth: String) {
        listener.onResetProgressUploadAndCheckFile()
        val threadListener = object : UploadAndCheckOperationThread.listener {
            // These three only relay, so they run on whatever thread
            // UploadAndCheckOperationThreadImp calls them from.
            override fun onUploadAndCheckFileFinish(jsonResponse: String) = listener.onUploadAndCheckFileFinish(jsonResponse)
            override fun onUploadAndCheckFileError(errorCode: ErrorCode) = listener.onUploadAndCheckFileError(errorCode)
            override fun onUpdateProgressUploadAndCheckFile(percentageUploaded: Int) =
                listener.updateProgressUploadAndCheckFile(percentageUploaded)
        }
        // startOperation gives no result here; the outcome arrives only through threadListener.
        UploadAndCheckOperationThreadImp(threadListener, typeFile.wireName, dataInBase64, dataConexion, userId, tokenAuth,
            identifiers).startOperation()
    }

    override fun results(listener: DoBBackend.DoBBackendListener.ResultsListener, userId: String) {
        val operation = ResultsOperationImp(dataConexion, userId)
        background(operation::startOperation) { errorCode ->
            if (errorCode.code == 0) {
                // The reply text and parsed results are read only after startOperation has
                // returned, because the post happens after it.
                listener.onResultsOk(operation.jsonResponse, operation.resultsResponse!!)
            } else {
                listener.onResultsError(errorCode)
            }
        }
    }
}
