/*
 * Groups the logger's presenter and interactor contracts, which share the same five level methods
 * and the same sent-or-failed listener pair, so both layers accept a log line in one shape.
 */
package com.zenmeto.doblogger.library

import com.zenmeto.doblogger.library.entities.ErrorCode

interface Contractor {

    interface Presenter {
        fun debug(tag: String?, message: String?)
        fun info(tag: String?, message: String?)
        fun warning(tag: String?, message: String?)
        fun verbose(tag: String?, message: String?)
        fun error(tag: String?, message: String?)

        interface PresenterListenner {
            // These are the same callbacks as LoggerInteractorListenner, so one can be relayed to
            // the other without change.
            fun logSendedSuccessfull()
            fun logSendedError(errorCode: ErrorCode?)
        }
    }

    interface LoggerInteractor {
        fun debug(tag: String?, message: String?)
        fun info(tag: String?, message: String?)
        fun warning(tag: String?, message: String?)
        fun verbose(tag: String?, message: String?)
        fun error(tag: String?, message: String?)

        interface LoggerInteractorListenner {
            fun logSendedSuccessfull()
            fun logSendedError(errorCode: ErrorCode?)
        }
    }
}
