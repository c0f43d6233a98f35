package com.zenmeto.onboarding.nfc

import com.zenmeto.onboarding.nfc.entity.NFCPersonalData
import com.zenmeto.onboarding.nfc.entity.NFCPhotoFacial
import org.jmrtd.protocol.EACCAResult as ChipAuthenticationResult

/** The stages of a chip read, each reported to the reader screen on the main thread. */
interface NFCStepsListener {

    interface View {
        fun onAccessControlSuccess(result: Boolean)
        fun onAccessControlError(errorCode: Int)
        fun onPersonalDataSuccess(nfcPersonalData: NFCPersonalData?)
        fun onPersonalDataError(errorCode: Int)
        fun onFacialSucess(nfcPhotoFacial: NFCPhotoFacial?)
        fun onFacialError(errorCode: Int)
        fun onChipAuthenticationSucess(chipAuthenticationResult: ChipAuthenticationResult?)
        fun onChipAuthenticationError(errorCode: Int)
    }
}
