package com.zenmeto.onboarding.nfc.entity

/** What the chip reading gathered, handed to NFCResultListener.onNFCSuccess. */
class NFCDataRequest
