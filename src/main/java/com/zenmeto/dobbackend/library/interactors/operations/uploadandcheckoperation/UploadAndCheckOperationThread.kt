/*
 * Contract for an upload-and-check that starts its own work and returns nothing, so finish, error
 * and progress arrive only through the listener.
 */
package com.zenmeto.dobbackend.library.interactors.operations.uploadandcheckoperation

import com.zenmeto.dobbackend.library.entities.ErrorCode

interface UploadAndCheckOperationThread {
    fun startOperation()

    interface listener {
        fun onUploadAndCheckFileFinish(jsonResponse: String)
        fun onUploadAndCheckFileError(errorCode: ErrorCode)
        fun onUpdateProgressUploadAndCheckFile(percentageUploaded: Int)
    }
}
