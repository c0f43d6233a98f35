package com.zenmeto.doblogger

import com.zenmeto.doblogger.library.entities.ErrorCode

/** The SDK's log: to logcat when shown, and each line to the log server when sending is on. */
interface DobLog {
    var listener: DobLoggerListenner?

    fun debug(tag: String?, message: String?)
    fun info(tag: String?, message: String?)
    fun warning(tag: String?, message: String?)
    fun verbose(tag: String?, message: String?)
    fun error(tag: String?, message: String?)

    interface DobLoggerListenner {
        fun logSendedSuccessfull()
        fun logSendedError(errorCode: ErrorCode?)
    }
}
