/*
 * Sends each log call to two optional targets: the Android log when isShowLogs is set, and a
 * remote post when isSendLog is set and a connection config exists. All five level methods go
 * through sendLog. For a remote post, it builds a timestamped LoggerRequest and hands it to a new
 * PostLogOperationThreadImp, with this object registered as its listener. The result comes back
 * through the PostLogOperationListener overrides and is passed on unchanged to the injected
 * listener. Both flags are public vars, so callers can switch them between calls.
 */
package com.zenmeto.doblogger.library.interactors

import android.util.Log

import com.zenmeto.doblogger.library.Contractor
import com.zenmeto.doblogger.library.entities.DataConexion
import com.zenmeto.doblogger.library.entities.ErrorCode
import com.zenmeto.doblogger.library.entities.LogType
import com.zenmeto.doblogger.library.entities.LoggerRequest
import com.zenmeto.doblogger.library.interactors.operations.PostLogOperationThread
import com.zenmeto.doblogger.library.interactors.operations.PostLogOperationThreadImp

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class LoggerInteractorImp(private val listener: Contractor.LoggerInteractor.LoggerInteractorListenner,
                          var isSendLog : Boolean,
                          var isShowLogs : Boolean,
                          private val dataConexion: DataConexion?) : Contractor.LoggerInteractor, PostLogOperationThread.PostLogOperationListener {

    // --- Contractor LoggerInteractor ---
    private fun sendLog(tag: String?, type: LogType, message: String?){

        // Local output runs first and does not depend on the remote send, so the line still
        // appears in Logcat when sending is off or dataConexion is null.
        if(isShowLogs){
            showLog(tag, type, message)
        }

        // A null dataConexion turns off remote sending even when isSendLog is true; each call
        // starts its own operation, so three log calls start three separate operations.
        if(isSendLog && dataConexion != null){
            val sendLogOperation = PostLogOperationThreadImp(this, buildBody(tag,type,message), dataConexion)
            sendLogOperation.startOperation()
        }
    }

    private fun showLog(tag: String?, type: LogType, message: String?) {

        // Each LogType goes to the Log method of the same level.
        when(type){

            LogType.DEBUG->{
                Log.d(tag,message.toString())
            }

            LogType.INFO->{
                Log.i(tag, message.toString())
            }

            LogType.ERROR->{
                Log.e(tag,message.toString())
            }

            LogType.VERBOSE->{
                Log.v(tag,message.toString())
            }

            LogType.WARNING->{
                Log.w(tag,message.toString())
            }

        }
    }

    override fun debug(tag: String?, message: String?){ this.sendLog(tag, LogType.DEBUG,message)}
    override fun info(tag: String?, message: String?){ this.sendLog(tag, LogType.INFO,message)}
    override fun warning(tag: String?, message: String?){ this.sendLog(tag, LogType.WARNING,message)}
    override fun verbose(tag: String?, message: String?){ this.sendLog(tag, LogType.VERBOSE,message)}
    override fun error(tag: String?, message: String?){ this.sendLog(tag,LogType.ERROR,message)}

    private val isoDateFormat : DateFormat
        get() {
            // Each read of this property builds a new formatter; with UTC as the zone, a device at
            // 16:00 in UTC+2 stamps 14:00, and the trailing 'Z' is a literal character.
            val timeZone = TimeZone.getTimeZone("UTC")
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

            format.timeZone = timeZone
            return format
        }

    private fun buildBody(tag: String?, type: LogType, message: String?): LoggerRequest {
        val date = Date()
        val dateString : String = this.isoDateFormat.format(date)

        // A null tag or message is sent as "null", as in the local log line.
        return LoggerRequest(type, tag.toString(), message.toString(), dateString)
    }

    // --- PostLogOperationListener ---
    override fun onOperationSendedSusccesfull() {
        listener.logSendedSuccessfull()
    }

    override fun onOperationSendedError(errorCode: ErrorCode?) {
        listener.logSendedError(errorCode)
    }
}
