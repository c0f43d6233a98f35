/*
 * Contract for posting a log line: startOperation gives no result, and the outcome arrives through
 * the sent or error callback.
 */
package com.zenmeto.doblogger.library.interactors.operations

import com.zenmeto.doblogger.library.entities.ErrorCode

interface PostLogOperationThread {
    fun startOperation()

    interface PostLogOperationListener {
        fun onOperationSendedSusccesfull()
        fun onOperationSendedError(errorCode: ErrorCode?)
    }
}
