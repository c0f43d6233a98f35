/*
 * Runs the upload-and-check operation on an AsyncTask worker thread and relays its outcome to a
 * listener. startOperation calls execute. doInBackground builds and runs
 * UploadAndCheckOperationImp with this object as its progress listener. onPostExecute runs on the
 * main thread and sends the JSON body on code 0, or the ErrorCode otherwise.
 */
package com.zenmeto.dobbackend.library.interactors.operations.uploadandcheckoperation

import android.os.AsyncTask
import com.zenmeto.dobbackend.library.entities.DataConexion
import com.zenmeto.dobbackend.library.entities.ErrorCode

internal class UploadAndCheckOperationThreadImp(
    private val listener: UploadAndCheckOperationThread.listener,
    private val type: String,
    private val dataInBase64: String,
    private val dataConexion: DataConexion,
    private val userId: String,
    private val tokenAuth: String,
    private val identifiers: ArrayList<String>
) : AsyncTask<Void, ErrorCode, ErrorCode>(), UploadAndCheckOperationThread,
    UploadAndCheckOperation.UploadAndCheckOperationListener {


    private var uploadAndCheckOperation: UploadAndCheckOperation? = null


    companion object {
        private const val TAG = "UploadAndCheckOperationThreadImp"
        private const val USER_ID = "USER_ID"

    }


    override fun startOperation() {
        // An AsyncTask can be executed only once, so each instance supports a single upload.
        this.execute()
    }

    override fun doInBackground(vararg params: Void): ErrorCode {
        uploadAndCheckOperation = UploadAndCheckOperationImp(
            this,
            type,
            dataInBase64,
            dataConexion,
            userId,
            tokenAuth,
            identifiers
        )

        val errorCode = uploadAndCheckOperation!!.startOperation()

        return errorCode
    }

    override fun onPostExecute(errorCode: ErrorCode) {


        if (errorCode.code == 0) {
            if (uploadAndCheckOperation != null && uploadAndCheckOperation!!.jsonResponse != null) {
                listener.onUploadAndCheckFileFinish(uploadAndCheckOperation!!.jsonResponse!!)

            }

        } else {
            listener.onUploadAndCheckFileError(errorCode)
        }

    }

    /**
     * Called from inside doInBackground, so progress reaches the listener on the worker thread
     * rather than through publishProgress.
     */
    override fun onUpdateProgressUploadAndCheckFile(percentageUploaded: Int) {
        listener.onUpdateProgressUploadAndCheckFile(percentageUploaded)
    }


}
