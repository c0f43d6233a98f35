/*
 * Checks MRZ parsing and validation on two sample documents: a two-line passport (td3, 44
 * characters per line) and a three-line identity card (td1, 30 per line). DniPassportParser.parser
 * takes free OCR text and must return the document type and the cleaned lines.
 * MRZValidator.validateMRZ checks lines against a given layout, and MRZData turns lines into JSON.
 * The inputs are OCR-like slips, text that is not an MRZ, altered check digits and an old birth
 * year.
 */
package com.zenmeto.onboarding.mrz

import com.zenmeto.onboarding.capturer.entity.mrz.MRZData
import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes
import com.zenmeto.onboarding.capturer.entity.mrz.MRZValidator
import com.zenmeto.onboarding.mrz.model.DocumentResult.DocumentType
import com.zenmeto.onboarding.mrz.utils.DniPassportParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DniPassportParserTest {

    private val td3 = arrayOf("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10")
    private val td1 = arrayOf("I<UTOD231458907<<<<<<<<<<<<<<<", "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<")

    @Test
    fun ocrSlipsAreUndoneByFieldKindAmongOtherText() {
        // spaces between groups, 0 for O in country codes, fillers read as lower case, / for 7
        val passport = DniPassportParser.parser("PASSPORT\nP<UT0ERIKSSON<<ANNA<MARIA<<<<<<<ccee<c#cc<<\nL898902C36UT07408122F 1204159ZE184226B<<<<<10")
        assertEquals(DocumentType.PASSPORT, passport.documentType)
        assertArrayEquals(td3, passport.mrzLines)
        // The space is dropped and / becomes the card number's check digit 7, while UT0 in both
        // lines is read back as UTO.
        val card = DniPassportParser.parser("I<UT0D23145890 /<<<<<<<<<<<<<<<\n7408122F1204159UT0<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<")
        assertEquals(DocumentType.ID_CARD, card.documentType)
        assertArrayEquals(td1, card.mrzLines)
    }

    @Test
    fun linesThatDoNotFitAnMrzGiveOther() {
        assertEquals(DocumentType.OTHER, DniPassportParser.parser("REPUBLIC OF UTOPIA\nIDENTITY CARD").documentType)
        // A passport whose second line is one character short, 43 instead of 44, no longer fits
        // and gives OTHER.
        assertEquals(DocumentType.OTHER, DniPassportParser.parser(td3[0] + "\n" + td3[1].dropLast(1)).documentType)
    }

    @Test
    fun everyCheckDigitMustHold() {
        assertTrue(MRZValidator.validateMRZ(td3, MRZTypes.TD3))
        assertTrue(MRZValidator.validateMRZ(td1, MRZTypes.TD1))
        // document number, date of birth, date of expiry, composite
        for ((line, at) in listOf(1 to 9, 1 to 19, 1 to 27, 1 to 43)) {
            val wrong = td3.copyOf()
            // Each check digit is raised by one mod 10: index 27 holds 9 and becomes 0, and index
            // 9 holds 6 and becomes 7. The parser must reject each altered text too, not only the
            // validator.
            wrong[line] = wrong[line].replaceRange(at, at + 1, ((wrong[line][at] - '0' + 1) % 10).toString())
            assertFalse(MRZValidator.validateMRZ(wrong, MRZTypes.TD3))
            assertEquals(DocumentType.OTHER, DniPassportParser.parser(wrong.joinToString("\n")).documentType)
        }
        // Index 29 of the card's second line is its composite check digit, changed here from 6 to
        // 7.
        val wrongCard = arrayOf(td1[0], td1[1].replaceRange(29, 30, "7"), td1[2])
        assertEquals(DocumentType.OTHER, DniPassportParser.parser(wrongCard.joinToString("\n")).documentType)
        // Correct card lines checked as the TD2 layout fail, and so does a passport missing its
        // second line.
        assertFalse(MRZValidator.validateMRZ(td1, MRZTypes.TD2))
        assertFalse(MRZValidator.validateMRZ(arrayOf(td3[0]), MRZTypes.TD3))
    }

    @Test
    fun aTwoDigitBirthYearIsTakenFromTheLastHundredYears() {
        // Indices 13 to 18 hold the birth date as YYMMDD, so 400812 is 12 August of year 40, which
        // must come out as 1940 rather than 2040, written day/month/year.
        val born1940 = arrayOf<String?>(td3[0], td3[1].replaceRange(13, 19, "400812"))
        assertEquals("12/08/1940", MRZData(born1940, MRZTypes.TD3).toJSON().getString("date_of_birth"))
    }
}
