package com.zenmeto.onboarding.nfc.entity

/** Which document the NFC instructions show: an ID card or a passport. */
enum class NFCInstructionsMode {
    ID, PASSPORT
}
