/*
 * Contract for an upload-and-check that returns its code from startOperation, exposes the parsed
 * upload reply and the raw JSON, and reports upload percentage through its listener.
 */
package com.zenmeto.dobbackend.library.interactors.operations.uploadandcheckoperation

import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.entities.UploadDataResponse

interface UploadAndCheckOperation {
    var uploadDataResponse: UploadDataResponse?
    val jsonResponse: String
    fun startOperation(): ErrorCode

    interface UploadAndCheckOperationListener {
        fun onUpdateProgressUploadAndCheckFile(percentageUploaded: Int)
    }
}
