/*
 * Uploads a base64 document as JSON in one authenticated POST, reports upload progress while
 * writing, then parses the server's reply. The request body is built once at construction from the
 * type, data and identifiers. startOperation returns -31 for blank data. Otherwise it substitutes
 * the user id, appends the auth token as the t query value, streams the body in chunks, reads the
 * response and maps its code into an ErrorCode. Progress goes to the listener synchronously from
 * the writing loop, on whichever thread runs startOperation. The connection, output stream and
 * reader are kept in outer locals so the finally block can close whatever was opened.
 */
package com.zenmeto.dobbackend.library.interactors.operations.uploadandcheckoperation

import com.zenmeto.dobbackend.library.entities.DataConexion
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.entities.UploadDataRequest
import com.zenmeto.dobbackend.library.entities.UploadDataResponse
import com.zenmeto.dobbackend.library.exceptions.OpenConnException
import com.zenmeto.dobbackend.library.interactors.UrlConnUtil
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import org.json.JSONException

internal class UploadAndCheckOperationImp(
    private val listener: UploadAndCheckOperation.UploadAndCheckOperationListener,
    type: String,
    dataInBase64: String,
    private val dataConexion: DataConexion,
    private val userId: String,
    private val tokenAuth: String,
    private var identifiers: ArrayList<String>
) :
    UploadAndCheckOperation {


    private val uploadDataRequest: UploadDataRequest = UploadDataRequest(type,dataInBase64, identifiers)
    override var uploadDataResponse: UploadDataResponse? = null
    override var jsonResponse: String = ""
        private set
    private var errorCode: ErrorCode? = null
    private var url: String = ""


    companion object {
        private const val TAG = "UploadAndCheckOperationImp"
        private const val USER_ID = "USER_ID"
        private const val REQUEST_TIMEOUT_UPLOAD = 45000

    }

    init {
        url = "${dataConexion.basePath}dob-api/transaction/USER_ID/uploadcheckdoc?t="


    }


    override fun startOperation(): ErrorCode {

        var errorCode: ErrorCode
        var connection: HttpURLConnection? = null
        var outStream: OutputStream? = null
        var reader: BufferedReader? = null
        try {
            if (uploadDataRequest.dataInBase64 != null && uploadDataRequest.dataInBase64 != "" && uploadDataRequest.dataInBase64.trim() != "") {


                val requestUrl = url.replace(USER_ID, userId)
                // The token is concatenated as-is after ?t=, so it reaches the server without URL
                // encoding.
                val urlConnection = UrlConnUtil.getConn(
                    "$requestUrl${tokenAuth}",
                    UrlConnUtil.POST,
                    REQUEST_TIMEOUT_UPLOAD,
                    dataConexion
                )
                connection = urlConnection
                urlConnection.setRequestProperty("Connection", "close")
                urlConnection.setRequestProperty("Content-Type", "application/json")
                urlConnection.setRequestProperty("Authorization", "Bearer ${dataConexion.bearer}")

                // A non-positive chunk length makes HttpURLConnection use its default chunk size,
                // so the body streams without a Content-Length header.
                urlConnection.setChunkedStreamingMode(-1)

                val jsonData = uploadDataRequest.json
                val out = urlConnection.outputStream
                outStream = out
                var sent = 0.0

                val bytes = jsonData.toByteArray()
                val buf = ByteArrayInputStream(bytes)
                // Reads at most 1024 bytes per pass. For a 3000-byte body the passes are 1024,
                // 1024 and 952, giving progress 34, 68 and 100.
                val bufSize = Math.min(bytes.size, 1024)
                var read = 0
                // Each chunk is copied back to the start of the source array, a region the stream has already consumed
                while ((buf.read(bytes, 0, bufSize).also { read = it }) != -1) {
                    out.write(bytes, 0, read)
                    sent += read

                    if (read > 0) {
                        // The percentage is computed in Double and truncated, so it reaches 100
                        // only on the final chunk.
                        val progress = (sent * 100 / bytes.size).toInt()
                        listener.onUpdateProgressUploadAndCheckFile(progress)
                    }

                }

                out.flush()
                out.close()
                buf.close()


                // Reading responseCode completes the request. A non-200 status becomes an
                // IOException and maps to -34.
                if (urlConnection.responseCode != 200) {
                    throw IOException("Failed : HTTP error code : " + urlConnection!!.responseCode)
                }


                val br = BufferedReader(InputStreamReader(urlConnection!!.inputStream))
                reader = br


                var output: String?
                val sb = StringBuilder()
                while (br.readLine().also { output = it } != null) {
                    sb.append(output)
                }

                jsonResponse = sb.toString()


                uploadDataResponse = UploadDataResponse.fromJson(jsonResponse)
                errorCode = ErrorCode(uploadDataResponse!!.code)


                this.errorCode = errorCode

            }else{
                return ErrorCode(-31)
            }


        } catch (e: MalformedURLException) {
            errorCode = ErrorCode(-32)
        } catch (e: ProtocolException) {
            // ProtocolException is a subclass of IOException, so it has to be caught before the
            // IOException clause to keep its own code, -33.
            errorCode = ErrorCode(-33)
        } catch (e: OpenConnException) {
            errorCode = ErrorCode(-33)
        } catch (e: IOException) {
            errorCode = ErrorCode(-34)
        } catch (e: JSONException) {
            errorCode = ErrorCode(-35)

        } finally {
            // Close failures are swallowed so they cannot override the code already chosen or
            // escape the method.
            try { reader?.close() } catch (e: IOException) { }
            try { outStream?.close() } catch (e: IOException) { }
            connection?.disconnect()
        }


        return errorCode

    }


}
