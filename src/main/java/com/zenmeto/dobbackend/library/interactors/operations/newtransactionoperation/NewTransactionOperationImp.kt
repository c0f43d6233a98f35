/*
 * Posts the request's JSON to the transaction endpoint and turns the outcome into an ErrorCode:
 * the body's own code when the reply parses, and a local negative code otherwise. The raw reply
 * and the parsed response stay on the object for the caller to read afterwards.
 */
package com.zenmeto.dobbackend.library.interactors.operations.newtransactionoperation

import com.zenmeto.dobbackend.library.entities.DataConexion
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.entities.NewTransactionRequest
import com.zenmeto.dobbackend.library.entities.NewTransactionResponse
import com.zenmeto.dobbackend.library.exceptions.OpenConnException
import com.zenmeto.dobbackend.library.interactors.UrlConnUtil
import java.io.IOException
import java.net.MalformedURLException
import org.json.JSONException

/**
 * Creates a transaction with a blocking POST. Returns the body's code, -22 when a successful
 * reply lacks the user id and token, or -20/-21/-22 when the URL, the connection or the JSON fails.
 */
internal class NewTransactionOperationImp(
    private val dataConexion: DataConexion,
    private val request: NewTransactionRequest
) {
    /**
     * Set whenever the reply parses, even when its code is non-zero.
     */
    var newTransactionResponse: NewTransactionResponse? = null
        private set
    var jsonResponse: String = ""
        private set

    fun startOperation(): ErrorCode {
        return try {
            jsonResponse = UrlConnUtil.post("${dataConexion.basePath}dob-api/transaction/new", request.json, dataConexion)
            val response = NewTransactionResponse.fromJson(jsonResponse)
            newTransactionResponse = response
            // A reply with code 0 but no response yields -22, so a caller that sees 0 can rely on
            // response; a reply with code 7 passes through as 7.
            if (response.code == 0 && response.response == null) ErrorCode(-22) else ErrorCode(response.code)
        } catch (e: MalformedURLException) {
            // Caught before IOException, its supertype, so a bad URL keeps its own code.
            ErrorCode(-20)
        } catch (e: IOException) {
            ErrorCode(-21)
        } catch (e: OpenConnException) {
            ErrorCode(-21)
        } catch (e: JSONException) {
            ErrorCode(-22)
        }
    }
}
