package com.zenmeto.dobbackend.library.interactors

import com.zenmeto.dobbackend.library.entities.DataConexion
import java.io.IOException
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection

/** Opens the backend's HTTPS connections as the logger library does, for the connection's environment. */
object UrlConnUtil {
    val POST = com.zenmeto.doblogger.library.entities.UrlConnUtil.POST
    val GET = com.zenmeto.doblogger.library.entities.UrlConnUtil.GET

    fun getConn(requestUrl: String, method: String, timeOut: Int, dataConexion: DataConexion): HttpsURLConnection {
        val environment = com.zenmeto.doblogger.library.entities.DataConexion.Environment.valueOf(dataConexion.environment.name)
        return com.zenmeto.doblogger.library.entities.UrlConnUtil.getConn(requestUrl, method, timeOut, environment)
    }

    /** Posts a JSON body with the bearer and returns the reply's lines joined; a status other than 200 throws. */
    fun post(requestUrl: String, body: String, dataConexion: DataConexion): String {
        val conn = getConn(requestUrl, POST, 45000, dataConexion)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer ${dataConexion.bearer}")
        conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
        if (conn.responseCode != 200) {
            throw IOException("Failed : HTTP error code : " + conn.responseCode)
        }
        return conn.inputStream.bufferedReader().readLines().joinToString("")
    }
}
