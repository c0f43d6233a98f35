/*
 * Wraps a numeric error code and turns it into a localized message from Android string resources.
 * Both public methods go through getMessage. Only three of the codes declared in the companion
 * have their own string; every other value, NO_ERROR included, maps to the unknown-error string.
 */
package com.zenmeto.doblogger.library.entities

import android.content.Context
import com.zenmeto.R

class ErrorCode(val code: Int) {

    /**
     * Ignores this instance's own code and reads the argument's, so it acts as a plain lookup
     * reached through any instance.
     */
    fun getMessageFromCode(context: Context, errorCode: ErrorCode): String {

        return getMessage(context, errorCode.code)

    }

    fun getMessageFromOfErrorCode(context: Context): String {

        return getMessage(context, this.code)

    }

    private fun getMessage(context: Context, code: Int): String {

        val errorString: String
        // For example, -21 gives the connection-failed string, while -34 has no branch and falls
        // to the unknown-error message.
        when (code) {
            ID_SERVICE_MALFORMED_URL -> errorString = context.getString(R.string.melririx_id_service_malformed_url)
            ID_SERVICE_CONNEXION_FAILED -> errorString = context.getString(R.string.melririx_id_service_conn_failed)
            ID_SERVICE_YOUNGER_USER -> errorString = context.getString(R.string.melririx_id_service_younger_user)
            else -> errorString = context.getString(R.string.melririx_unknown_error)

        }

        return errorString
    }


    /**
     * Every code is zero or negative: 0 means success, and NO_INTERNET_CONNECTION sits apart from
     * the rest at -1000.
     */
    companion object {

        const val NO_ERROR = 0
        const val UNKNOWN_ERROR_CODE = -1
        const val WRONG_INPUT_PARAMS_CODE = -2
        const val WRONG_TOKEN_CODE = -3
        const val UNKNOWN_USER_ID_CODE = -4
        const val EXISTING_TRANSACTION = -11
        const val DOCUMENT_NOT_IDENTIFIED = -12
        const val FORBIDDEN_EVIDENCE = -13
        const val NO_COINCIDENCE_BACK_FRONT = -14
        const val EXPIRED_DOCUMENT = -15
        const val BAD_QUALITY_IMAGE = -16
        const val NEW_DEVICE_ERROR_MALFORMED_URL = -17
        const val NEW_DEVICE_ERROR_CONEXION_FAILED = -18
        const val NEW_DEVICE_JSON_EXCEPTION = -19
        const val ID_SERVICE_MALFORMED_URL = -20
        const val ID_SERVICE_CONNEXION_FAILED = -21
        const val ID_SERVICE_YOUNGER_USER = -22
        const val COMPLETED_TRANSACTION = -30
        const val EVIDENCE_NOT_FOUND = -31
        const val UPLOAD_MALFORMED_URL = -32
        const val METHOD_NOT_ALLOW = -33
        const val UPLOAD_CONEXION_FAILED = -34
        const val UPLOAD_JSON_EXCEPTION = -35
        const val NO_INTERNET_CONNECTION = -1000
    }

}
