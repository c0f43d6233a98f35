/*
 * Hands every log call to a PresenterImp built from the same sendLog, showLogs and connection
 * data. It then relays the presenter's send results to whichever listener the caller has set. The
 * presenter gets this object as its listener at construction, so results flow from presenter to
 * this class to the listener. Instances come only from init, because the constructor is private.
 */
package com.zenmeto.doblogger

import com.zenmeto.doblogger.library.Contractor
import com.zenmeto.doblogger.library.entities.DataConexion
import com.zenmeto.doblogger.library.entities.ErrorCode
import com.zenmeto.doblogger.library.presenter.PresenterImp

class DobLogImp private constructor(sendLog: Boolean, showLogs: Boolean, dataConexion: DataConexion)
    : DobLog, Contractor.Presenter.PresenterListenner {

    val presenter: Contractor.Presenter = PresenterImp(this, sendLog, showLogs, dataConexion)

    /**
     * Null until the caller assigns it; results reported before then are dropped by the safe calls
     * below.
     */
    override var listener: DobLog.DobLoggerListenner? = null

    companion object {
        fun init(sendLog: Boolean, showLogs: Boolean, dataConexion: DataConexion): DobLog {
            return DobLogImp(sendLog, showLogs, dataConexion)
        }
    }

    override fun debug(tag: String?, message: String?) {
        presenter.debug(tag, message)
    }

    override fun info(tag: String?, message: String?) {
        presenter.info(tag, message)
    }

    override fun warning(tag: String?, message: String?) {
        presenter.warning(tag, message)
    }

    override fun verbose(tag: String?, message: String?) {
        presenter.verbose(tag, message)
    }

    override fun error(tag: String?, message: String?) {
        presenter.error(tag, message)
    }

    override fun logSendedSuccessfull() {
        this.listener?.logSendedSuccessfull()
    }

    override fun logSendedError(errorCode: ErrorCode?) {
        this.listener?.logSendedError(errorCode)
    }
}
