package com.zenmeto.onboarding.nfc.entity

/** The stage of the chip reading that failed. */
enum class NFCErrorCode {
    ACCESS_CONTROL, PERSONAL_DATA, FACIAL, CHIP_VERIFICATION
}
