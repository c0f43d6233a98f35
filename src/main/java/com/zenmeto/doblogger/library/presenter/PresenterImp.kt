/*
 * Wraps a LoggerInteractorImp, passing each log-level call straight to it and sending its results
 * back to the outer listener. The constructor registers this presenter as the interactor's
 * listener, so send results go from interactor to presenter to the PresenterListenner.
 */
package com.zenmeto.doblogger.library.presenter

import com.zenmeto.doblogger.library.Contractor
import com.zenmeto.doblogger.library.entities.DataConexion
import com.zenmeto.doblogger.library.entities.ErrorCode
import com.zenmeto.doblogger.library.interactors.LoggerInteractorImp

class PresenterImp : Contractor.Presenter, Contractor.LoggerInteractor.LoggerInteractorListenner  {

    val listener: Contractor.Presenter.PresenterListenner
    /**
     * This is a var, so another interactor can replace it after construction; log calls then go to
     * the replacement.
     */
    var loggerInteractor : Contractor.LoggerInteractor

    constructor(listener: Contractor.Presenter.PresenterListenner, sendLog : Boolean, showLogs: Boolean, dataConexion: DataConexion?){
        this.listener = listener
        loggerInteractor = LoggerInteractorImp(this, sendLog,showLogs, dataConexion)
    }

    override fun debug(tag: String?, message: String?) {
        loggerInteractor.debug(tag,message)
    }

    override fun info(tag: String?, message: String?) {
        loggerInteractor.info(tag,message)
    }

    override fun warning(tag: String?, message: String?) {
        loggerInteractor.warning(tag,message)
    }

    override fun verbose(tag: String?, message: String?) {
        loggerInteractor.verbose(tag,message)
    }

    override fun error(tag: String?, message: String?) {
        loggerInteractor.error(tag,message)
    }

    override fun logSendedSuccessfull() {
        listener.logSendedSuccessfull()
    }

    override fun logSendedError(errorCode: ErrorCode?) {
        listener.logSendedError(errorCode)
    }

}
