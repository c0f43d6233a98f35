/*
 * Outcome of a chip read: the gathered data, or an error code.
 */
package com.zenmeto.onboarding.nfc

import com.zenmeto.onboarding.nfc.entity.NFCDataRequest
import com.zenmeto.onboarding.nfc.entity.NFCErrorCode

interface NFCResultListener {
    fun onNFCSuccess(request: NFCDataRequest?)
    fun onNFCFailed(errorCode: NFCErrorCode?)
}
