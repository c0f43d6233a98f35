/*
 * Uploads a base64 payload as JSON to a per-user transaction endpoint over a blocking HTTP POST
 * and turns the outcome into an ErrorCode. The constructor builds the request and the URL
 * template. startOperation then writes the body in chunks while reporting percent progress to the
 * listener, and checks for status 200. It keeps the raw response text for getJsonResponse and
 * parses the result code out of it. Each failure path that is caught returns a negative ErrorCode
 * instead of throwing.
 */
package com.zenmeto.dobbackend.library.interactors.operations.uploaddataoperation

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
import java.net.MalformedURLException
import java.net.ProtocolException
import java.nio.charset.StandardCharsets
import org.json.JSONException

class UploadDataOperationImp(
        private val listener: UploadDataOperation.UploadDataOperationListener,
        type: String?,
        dataInBase64: String?,
        private val dataConexion: DataConexion,
        private val userId: String,
        private val tokenAuth: String

) : UploadDataOperation {

    /**
     * Both type and dataInBase64 must be non-null, or the !! throws NullPointerException during
     * construction, before any request is made.
     */
    private val uploadDataRequest: UploadDataRequest = UploadDataRequest(type!!, dataInBase64!!)

    /**
     * Stays null until a call to startOperation gets a 200 response and reads its body.
     */
    private var jsonResponse: String? = null


    private var errorCode: ErrorCode? = null


    private var uploadDataResponse: UploadDataResponse? = null


    private var baseURL: String = ""


    init {
        // The USER_ID placeholder is swapped for the real id in run, and the token is appended
        // after t=. For userId 42 and token abc this yields basePath +
        // "dob-api/transaction/42/upload?t=abc".
        baseURL = dataConexion.basePath + "dob-api/transaction/USER_ID/upload?t="
    }

    override fun getJsonResponse(): String? {
        return jsonResponse
    }

    override fun startOperation(): ErrorCode {

        // Runs synchronously, so the caller's thread blocks on the network and also receives the
        // progress callbacks.
        return run()
    }

    private fun run(): ErrorCode {


        // A blank payload is rejected before any connection is opened.
        if (uploadDataRequest.dataInBase64 == null || uploadDataRequest.dataInBase64!!.trim() == "") {
            return ErrorCode(-31)
        }

        try {

            // Puts the user id into the path and appends the auth token
            val bodyRequest = baseURL.replace(USER_ID, userId, false) + tokenAuth


            val conn = UrlConnUtil.getConn(bodyRequest, UrlConnUtil.POST, REQUEST_TIMEOUT_UPLOAD, dataConexion)


            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer ${dataConexion.bearer}")


            // A non-positive chunk length makes HttpURLConnection stream the body in chunks of its
            // default size instead of buffering it to compute Content-Length.
            conn.setChunkedStreamingMode(-1)


            val jsonString = uploadDataRequest.json

            val os = conn.outputStream
            val s = ByteArrayInputStream(jsonString!!.toByteArray(StandardCharsets.UTF_8))
            // Chunks are at most 1024 bytes, or the whole body if it is shorter.
            val bufferSize = Math.min(jsonString.toByteArray(StandardCharsets.UTF_8).size, 1024)
            val buffer = ByteArray(bufferSize)

            var nLenghtOfData = 0.0
            var len: Int = s.read(buffer, 0, buffer.size)
            while (len != -1) {
                os.write(buffer, 0, len)

                nLenghtOfData += len.toDouble()


                if (len > 0) {
                    // This is the integer percent of bytes written so far. For a 2500-byte body
                    // the three callbacks report 40, 81 and 100.
                    val progress = (nLenghtOfData * 100 / jsonString.toByteArray(StandardCharsets.UTF_8).size).toInt()

                    listener.onUpdateProgressUploadFile(progress)
                }
                len = s.read(buffer, 0, buffer.size)
            }
            os.flush()
            os.close()
            s.close()

            // Any status other than 200 becomes an IOException and so ends as ErrorCode(-34).
            if (conn.getResponseCode() != 200) {
                throw IOException("Failed : HTTP error code : "
                        + conn.getResponseCode())
            }

            val `in` = BufferedReader(InputStreamReader(conn.getInputStream()))

            var output: String?
            val sb = StringBuilder()
            // Lines are joined without their line breaks.
            while (`in`.readLine().also { output = it } != null) {
                sb.append(output)
            }
            `in`.close()
            conn.disconnect()
            jsonResponse = sb.toString()

            uploadDataResponse = UploadDataResponse.fromJson(getJsonResponse()!!)

            // The returned code is the one the server put in its JSON, not the HTTP status.
            return ErrorCode(uploadDataResponse?.code!!)
        } catch (e: MalformedURLException) {

            // This catch comes before IOException because MalformedURLException and
            // ProtocolException both extend it and would otherwise be caught there.
            return ErrorCode(-32)
        } catch (e: ProtocolException) {

            return ErrorCode(-33)
        } catch (e: OpenConnException) {

            return ErrorCode(-33)
        } catch (e: IOException) {

            return ErrorCode(-34)
        } catch (e: JSONException) {

            return ErrorCode(-35)
        } catch (e: NullPointerException) {

            // A null code in the parsed response, or a null json from the request, reaches here
            // through the !! operators.
            return ErrorCode(-35)
        }

    }

    companion object {


        private val TAG = "UploadDataOperationImp"


        private const val REQUEST_TIMEOUT_UPLOAD = 45000


        private const val USER_ID = "USER_ID"
    }


}
