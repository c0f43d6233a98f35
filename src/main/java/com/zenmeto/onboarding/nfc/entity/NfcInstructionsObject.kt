package com.zenmeto.onboarding.nfc.entity

import android.net.Uri

/** One slide of the NFC instructions carousel: its animation and its text. */
class NfcInstructionsObject(val videoViewPath: Uri, val instructionsText: String)
