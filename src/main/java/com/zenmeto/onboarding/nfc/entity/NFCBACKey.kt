package com.zenmeto.onboarding.nfc.entity

import java.text.SimpleDateFormat
import java.util.Locale
import org.jmrtd.BACKey

/**
 * The Basic Access Control key of a document: its number and the dates of birth and expiry. BAC
 * takes the dates as the MRZ holds them (yyMMdd); dates given as shown to people (dd/MM/yyyy, as
 * MRZData formats them) are turned back.
 */
class NFCBACKey(documentNumber: String, dateOfBirth: String, dateOfExpiry: String) :
    BACKey(documentNumber, mrzDate(dateOfBirth), mrzDate(dateOfExpiry)) {

    companion object {
        fun mrzDate(date: String): String =
            if (date.contains('/')) SimpleDateFormat("yyMMdd", Locale.ROOT).format(SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).parse(date)!!)
            else date
    }
}
