/*
 * Fetches a user's results with one authenticated GET and keeps both the raw JSON body and its
 * parsed form. The constructor builds a URL template that holds the literal USER_ID placeholder.
 * startOperation swaps in the user id, opens the connection through UrlConnUtil, reads and parses
 * the body, and returns an ErrorCode built from the response's code. If it catches an exception,
 * it returns a negative code instead. The call blocks on network I/O on the calling thread.
 */
package com.zenmeto.dobbackend.library.interactors.operations.resultsoperation

import com.zenmeto.dobbackend.library.entities.DataConexion
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.entities.ResultsResponse
import com.zenmeto.dobbackend.library.interactors.UrlConnUtil
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.ProtocolException
import org.json.JSONException

internal class ResultsOperationImp(
    private val dataConexion: DataConexion,
    private val userID: String
) : ResultsOperation {

    /**
     * Stays null until a body has been read and parsed, so callers should read it only after
     * startOperation returns.
     */
    override var resultsResponse: ResultsResponse? = null
        private set
    override var jsonResponse: String = ""
        private set
    private var errorCode: ErrorCode? = null
    private var url: String = ""


    companion object {
        private const val TAG = "NewTransactionOperationThreadImp"
        const val OK_CODE = 0
        private const val USER_ID = "USER_ID"
        private const val REQUEST_TIMEOUT_UPLOAD = 45000

    }

    init {
        url = "${dataConexion.basePath}dob-api/transaction/USER_ID/results"

    }


    override fun startOperation(): ErrorCode {
        var errorCode: ErrorCode
        try {

            // replace swaps every occurrence of the placeholder text, so a base path that contains
            // USER_ID would change too.
            val requestUrl = url.replace(USER_ID, userID)


            val urlConnection = UrlConnUtil.getConn(
                requestUrl,
                UrlConnUtil.GET,
                REQUEST_TIMEOUT_UPLOAD,
                dataConexion
            )

            try {
                urlConnection.setRequestProperty("Content-Type", "application/json")
                urlConnection.setRequestProperty("Authorization", "Bearer ${dataConexion.bearer}")


                // Any status other than 200 goes to the IOException handler and yields -21, the
                // same code as a failed read.
                if (urlConnection.responseCode != 200) {
                    throw IOException("Failed : HTTP error code : " + urlConnection!!.responseCode)
                }


                val br = BufferedReader(InputStreamReader(urlConnection!!.inputStream))


                var output: String?
                val sb = StringBuilder()
                br.use { _ ->
                    while (br.readLine().also { output = it } != null) {
                        sb.append(output)
                    }
                }

                jsonResponse = sb.toString()
            } finally {
                // Runs even when reading throws, so the connection is released before the
                // exception reaches the catch blocks.
                urlConnection.disconnect()
            }


            resultsResponse = ResultsResponse.fromJson(jsonResponse)
            errorCode = ErrorCode(resultsResponse!!.code)


            this.errorCode = errorCode


        } catch (e: MalformedURLException) {
            errorCode = ErrorCode(-20)
        } catch (e: ProtocolException) {
            errorCode = ErrorCode(-21)
        } catch (e: IOException) {
            errorCode = ErrorCode(-21)
        } catch (e: JSONException) {
            errorCode = ErrorCode(-22)

        }


        return errorCode

    }


}
