/*
 * Contract for one upload: startOperation returns the code, getJsonResponse may be null, and
 * progress reaches the nested listener.
 */
package com.zenmeto.dobbackend.library.interactors.operations.uploaddataoperation

import com.zenmeto.dobbackend.library.entities.ErrorCode

interface UploadDataOperation {
    fun startOperation(): ErrorCode
    fun getJsonResponse(): String?

    interface UploadDataOperationListener {
        fun onUpdateProgressUploadFile(progress: Int)
    }
}
