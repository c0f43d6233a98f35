/*
 * Contract for fetching results: startOperation returns the code, after which jsonResponse and
 * resultsResponse hold the reply.
 */
package com.zenmeto.dobbackend.library.interactors.operations.resultsoperation

import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.entities.ResultsResponse

interface ResultsOperation {
    val resultsResponse: ResultsResponse?
    val jsonResponse: String
    fun startOperation(): ErrorCode
}
