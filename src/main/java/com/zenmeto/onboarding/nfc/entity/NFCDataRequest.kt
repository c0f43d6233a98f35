/*
 * Each setter stores one stage's outcome as the read goes on, and toJSON nests each stage's own
 * JSON under a fixed key.
 */
package com.zenmeto.onboarding.nfc.entity

import org.json.JSONObject

/** What the chip reading gathered, handed to NFCResultListener.onNFCSuccess. */
class NFCDataRequest {

    /**
     * Stays false unless setAccessControl is called.
     */
    private var accessControl = false
    private var personalData: NFCPersonalData? = null
    private var nfcPhotoFacial: NFCPhotoFacial? = null
    private var nfcExecutionInfo: NFCExecutionInfo? = null
    private var chipAuthenticationResult: NFCChipAuthenticationResult? = null

    fun setAccessControl(accessControl: Boolean) {
        this.accessControl = accessControl
    }

    fun setPersonalData(personalData: NFCPersonalData?) {
        this.personalData = personalData
    }

    fun setNfcPhotoFacial(nfcPhotoFacial: NFCPhotoFacial?) {
        this.nfcPhotoFacial = nfcPhotoFacial
    }

    fun setNfcExecutionInfo(nfcExecutionInfo: NFCExecutionInfo) {
        this.nfcExecutionInfo = nfcExecutionInfo
    }

    fun setChipAuthenticationResult(chipAuthenticationResult: NFCChipAuthenticationResult?) {
        this.chipAuthenticationResult = chipAuthenticationResult
    }

    /**
     * org.json's put with a null value leaves the key out, so a stage that was never set, or was
     * set to null, is missing rather than null.
     */
    fun toJSON(): JSONObject = JSONObject()
        .put("access_control", accessControl)
        .put("personal_data", personalData?.toJSON())
        .put("facial_image", nfcPhotoFacial?.toJSON())
        .put("execution_info", nfcExecutionInfo?.toJSON())
        .put("chip_authentication", chipAuthenticationResult?.toJSON())
}
