package com.zenmeto.dobbackend.library.interactors.operations.newdeviceoperation

import com.zenmeto.dobbackend.library.entities.DataConexion
import com.zenmeto.dobbackend.library.entities.ErrorCode
import com.zenmeto.dobbackend.library.exceptions.OpenConnException
import com.zenmeto.dobbackend.library.interactors.UrlConnUtil
import java.io.IOException
import java.net.MalformedURLException
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers this device for the transaction of [tokenDob] with a blocking POST and keeps the
 * auth token of the reply. Returns the body's code, or the NEW_DEVICE_* codes when the URL, the
 * connection or the JSON fails.
 */
internal class NewDeviceOperationImp(
    private val dataConexion: DataConexion,
    private val tokenDob: String
) {
    var tokenAuth: String? = null
        private set
    var jsonResponse: String = ""
        private set

    fun startOperation(): ErrorCode {
        return try {
            jsonResponse = UrlConnUtil.post("${dataConexion.basePath}dob-api/device/new?t=$tokenDob", "{}", dataConexion)
            val reader = JSONObject(jsonResponse)
            val code = reader.getInt("code")
            if (code == 0) {
                tokenAuth = reader.getJSONObject("response").getString("tokenAuth")
            }
            ErrorCode(code)
        } catch (e: MalformedURLException) {
            ErrorCode(ErrorCode.NEW_DEVICE_ERROR_MALFORMED_URL)
        } catch (e: IOException) {
            ErrorCode(ErrorCode.NEW_DEVICE_ERROR_CONEXION_FAILED)
        } catch (e: OpenConnException) {
            ErrorCode(ErrorCode.NEW_DEVICE_ERROR_CONEXION_FAILED)
        } catch (e: JSONException) {
            ErrorCode(ErrorCode.NEW_DEVICE_JSON_EXCEPTION)
        }
    }
}
