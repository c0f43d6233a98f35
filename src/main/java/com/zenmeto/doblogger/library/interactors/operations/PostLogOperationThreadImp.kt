/*
 * Posts one log line on a fresh thread: it opens the connection, sends the request's JSON with the
 * bearer, reads the reply's code and maps each failure to an UPLOAD_* code. The listener is then
 * called once, on that thread, with success for code 0 and with the ErrorCode otherwise.
 */
package com.zenmeto.doblogger.library.interactors.operations

import com.zenmeto.doblogger.library.entities.DataConexion
import com.zenmeto.doblogger.library.entities.ErrorCode
import com.zenmeto.doblogger.library.entities.LoggerRequest
import com.zenmeto.doblogger.library.entities.UrlConnUtil
import com.zenmeto.doblogger.library.exceptions.OpenConnException
import java.io.IOException
import java.net.MalformedURLException
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts one log line to the log server on its own thread; the listener hears the result on that
 * thread. Only a 200 reply whose body has code 0 counts as sent.
 */
class PostLogOperationThreadImp(
    private val listener: PostLogOperationThread.PostLogOperationListener,
    private val request: LoggerRequest,
    private val dataConexion: DataConexion
) : PostLogOperationThread {

    override fun startOperation() {
        Thread { post() }.start()
    }

    private fun post() {
        val errorCode = try {
            // Opened outside the inner try, so disconnect runs only for a connection that exists.
            val conn = UrlConnUtil.getConn(dataConexion.getBasePath() + "log/add", UrlConnUtil.POST, 45000,
                dataConexion.environment)
            try {
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer ${dataConexion.bearer}")
                conn.outputStream.use { it.write(request.toJSON().toByteArray(StandardCharsets.UTF_8)) }
                if (conn.responseCode != 200) {
                    // A non-200 status becomes UPLOAD_CONEXION_FAILED through the IOException
                    // handler.
                    throw IOException("Failed : HTTP error code : " + conn.responseCode)
                }
                // A 200 reply whose body has code 3 reports error 3; a body without an integer
                // code gives UPLOAD_JSON_EXCEPTION.
                ErrorCode(JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getInt("code"))
            } finally {
                conn.disconnect()
            }
        } catch (e: MalformedURLException) {
            // MalformedURLException is an IOException, so its handler must stay above that one to
            // keep its own code.
            ErrorCode(ErrorCode.UPLOAD_MALFORMED_URL)
        } catch (e: IOException) {
            ErrorCode(ErrorCode.UPLOAD_CONEXION_FAILED)
        } catch (e: OpenConnException) {
            ErrorCode(ErrorCode.UPLOAD_CONEXION_FAILED)
        } catch (e: JSONException) {
            ErrorCode(ErrorCode.UPLOAD_JSON_EXCEPTION)
        }
        if (errorCode.code == 0) listener.onOperationSendedSusccesfull() else listener.onOperationSendedError(errorCode)
    }
}
