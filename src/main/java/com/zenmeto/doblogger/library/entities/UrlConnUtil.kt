/*
 * Opens an HTTPS connection set up for a given method and timeout. For the PRE environment it
 * first builds a TLS 1.2 context from trustAllCerts and sets its socket factory on the connection;
 * other environments keep the default factory. Failures while creating the context or opening the
 * connection are rethrown as OpenConnException with the original message. A bad URL string
 * surfaces as MalformedURLException from the URL constructor.
 */
package com.zenmeto.doblogger.library.entities

import com.zenmeto.doblogger.library.exceptions.InterruptThread
import com.zenmeto.doblogger.library.exceptions.OpenConnException

import java.io.IOException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

object UrlConnUtil {

    var POST = "POST"
    var GET = "GET"


    @Throws(MalformedURLException::class, ProtocolException::class, OpenConnException::class)
    fun getConn(requestUrl: String?, method: String, timeOut: Int, environment: DataConexion.Environment): HttpsURLConnection {

        var sslFactory: SSLSocketFactory? = null
        if (environment == DataConexion.Environment.PRE) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                sc.init(null, trustAllCerts, SecureRandom())
                sslFactory = sc.getSocketFactory()
            } catch (e: NoSuchAlgorithmException) {
                throw OpenConnException(e.message)
            } catch (e: KeyManagementException) {
                throw OpenConnException(e.message)
            }

        }
        val url: URL = URL(requestUrl)
        val conn: HttpsURLConnection
        try {
            // requestUrl must use https: the connection is cast to HttpsURLConnection, and any
            // other connection type fails the cast, which is not wrapped here.
            conn = url.openConnection() as HttpsURLConnection
        } catch (e: IOException) {
            throw OpenConnException(e.message)
        }

        // Only POST enables output, so only those callers can write a request body; GET
        // connections stay input-only.
        if (POST == method) {
            conn.setDoOutput(true)
        }
        conn.requestMethod = method
        // The same value, in milliseconds, limits both the connect and the read phase.
        conn.connectTimeout = timeOut
        conn.readTimeout = timeOut
        conn.setUseCaches(false)
        sslFactory?.let { conn.sslSocketFactory = it }
        val t = Thread(InterruptThread(Thread.currentThread(), conn, timeOut.toLong()))

        return conn
    }

    val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
        override fun getAcceptedIssuers(): Array<X509Certificate>? {
            return null
        }

        override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {}
    })
}
