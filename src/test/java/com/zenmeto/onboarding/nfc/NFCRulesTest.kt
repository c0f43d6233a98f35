/*
 * Checks two NFC rules on plain data, compared with JMRTD. NFCBACKey turns shown dd/MM/yyyy dates
 * into MRZ yyMMdd ones and must give the same key bytes as JMRTD's BACKey.
 * NFCPersonalData.parseNfcData splits a DG1 built from a TD1 ID card or a TD3 passport MRZ into
 * its fields.
 */
package com.zenmeto.onboarding.nfc

import com.zenmeto.onboarding.nfc.entity.NFCBACKey
import com.zenmeto.onboarding.nfc.entity.NFCPersonalData
import org.jmrtd.BACKey
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NFCRulesTest {

    @Test
    fun theBacKeyTakesMrzDatesAndTurnsBackShownOnes() {
        // 12/08/1974 becomes 740812 and 15/04/2012 becomes 120415, each year cut to its last two
        // digits.
        val shown = NFCBACKey("L898902C3", "12/08/1974", "15/04/2012")
        assertEquals("740812", shown.dateOfBirth)
        assertEquals("120415", shown.dateOfExpiry)
        // the key is the one the MRZ gives
        assertArrayEquals(BACKey("L898902C3", "740812", "120415").key, shown.key)
        // A date already in MRZ form passes through as it is.
        assertEquals("740812", NFCBACKey("L898902C3", "740812", "120415").dateOfBirth)
    }

    @Test
    fun personalDataIsParsedFromAnIdCardsDg1() {
        val data = NFCPersonalData()
        // Each check digit comes from its place in the TD1 string: 7 after the number, 2 after the
        // birth date, 9 after the expiry and 6 at the end of the second line.
        data.parseNfcData(DG1File(MRZInfo("I<UTOD231458907<<<<<<<<<<<<<<<7408122F1204159UTO<<<<<<<<<<<6ERIKSSON<<ANNA<MARIA<<<<<<<<<<")))
        assertEquals("D23145890", data.documentNumber)
        assertEquals("7", data.checkDigitOfNumber)
        assertEquals("2", data.checkDigitOfBirthDate)
        assertEquals("9", data.checkDigitOfExpiryDate)
        assertEquals("6", data.finalCheckDigit)
        assertEquals("12/08/1974", data.dateOfBirth)
        assertEquals("15/04/2012", data.dateOfExpiry)
        assertEquals("ERIKSSON", data.surname)
        assertEquals("ANNA MARIA", data.givenNames)
        assertEquals("F", data.sex)
        assertEquals("UTO", data.nationalityCode)
    }

    @Test
    fun personalDataIsParsedFromAPassportsDg1() {
        val data = NFCPersonalData()
        data.parseNfcData(DG1File(MRZInfo("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10")))
        assertEquals("L898902C3", data.documentNumber)
        assertEquals("6", data.checkDigitOfNumber)
        assertEquals("ZE184226B", data.personalNumber)
        assertEquals("0", data.finalCheckDigit)
        // Surname and given names are joined, the < fillers turned into single spaces.
        assertEquals("ERIKSSON ANNA MARIA", data.surnameAndGivenNames)
    }
}
