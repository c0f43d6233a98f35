/*
 * Turns the data groups read from an identity document's chip through JMRTD into one flat record
 * and exports it as JSON. The DG1 overload fills names, dates, sex, codes and check digits from
 * the MRZ. It reads the three-line ID1 layout and the two-line ID3 layout, pulling check digits
 * from fixed character positions in the MRZ text. The DG11 overload adds address, place of birth
 * and full birth date. Callers run either or both overloads on the same instance, then call
 * toJSON.
 */
package com.zenmeto.onboarding.nfc.entity

import com.zenmeto.doblogger.DobLog
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.StringUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.json.JSONException
import org.json.JSONObject

class NFCPersonalData {

    //DG11
    var fullDataOfBirth: Date? = null
    var address: String? = null
    var placeOfBirthCity: String? = null

    //DG1
    var documentNumber: String? = null
    /**
     * DG1 dates are held as dd/MM/yyyy text, or as the raw MRZ text when it cannot be parsed.
     */
    var dateOfBirth: String? = null
    var dateOfExpiry: String? = null
    var sex: String? = null
    var nationality: String? = null
    var surname: String? = null
    var givenNames: String? = null
    var personalNumber: String? = null
    var surnameAndGivenNames: String? = null
    var documentClassCode: String? = null
    var issuingState: String? = null
    var issuingStateCode: String? = null
    var nationalityCode: String? = null
    var optionalData: String? = null
    var optionalData2: String? = null
    var mrzLines: String? = null
    /**
     * Each check digit is a one-character string cut straight from the MRZ line text, not
     * recomputed.
     */
    var checkDigitOfNumber: String? = null
    var checkDigitOfBirthDate: String? = null
    var checkDigitOfExpiryDate: String? = null
    var checkDigitOfOptionalData: String? = null
    var finalCheckDigit: String? = null

    fun parseNfcData(dg1: DG1File) {
        if (dg1.mrzInfo.documentType == DOC_TYPE_ID1) {
            mrzLines = dg1.mrzInfo.toString()
            // parts[0] and parts[1] are the first two MRZ lines; an MRZ string without a second
            // line makes the substring calls below throw IndexOutOfBoundsException.
            val parts = mrzLines!!.split("\\n".toRegex()).toTypedArray()

            this.documentNumber = dg1.mrzInfo.documentNumber

            // ID1 second line starts with the six-digit birth date, so index 6 is its check digit;
            // index 14 follows the expiry date at 8–13.
            checkDigitOfBirthDate = parts[1].substring(6, 7)
            dateOfExpiry = getFormatedDate(dg1.mrzInfo.dateOfExpiry)
            optionalData = dg1.mrzInfo.optionalData1
            sex = when {
                dg1.mrzInfo.gender == Gender.MALE -> "M"
                dg1.mrzInfo.gender == Gender.FEMALE -> "F"
                else -> "U"
            }
            personalNumber = dg1.mrzInfo.personalNumber
            nationalityCode = dg1.mrzInfo.nationality
            val secName = dg1.mrzInfo.secondaryIdentifier.replace("<", " ")
            // Trim control characters and spaces from both ends
            var i = 0
            var j = secName.length - 1
            var fwd = false
            // First advances i past leading characters with code 32 or lower, then walks j back
            // over trailing ones, so "<<JOHN<<" becomes "  JOHN  " and then "JOHN", while inner
            // fillers stay as single spaces. An all-filler name leaves i past j and yields an
            // empty string.
            while (i <= j) {
                val blank = secName[if (fwd) j else i].code <= 32
                if (!fwd) {
                    if (!blank) fwd = true else i++
                } else {
                    if (!blank) break
                    j--
                }
            }
            givenNames = secName.subSequence(i, j + 1).toString()
            issuingStateCode = dg1.mrzInfo.issuingState
            // On the ID1 first line the document number fills 5–13, so its check digit is at 14.
            checkDigitOfNumber = parts[0].substring(14, 15)
            documentClassCode = dg1.mrzInfo.documentCode
            checkDigitOfExpiryDate = parts[1].substring(14, 15)
            dateOfBirth = getFormatedDate(dg1.mrzInfo.dateOfBirth)
            val surName = dg1.mrzInfo.primaryIdentifier.replace("<", " ")
            var a = 0
            var b = surName.length - 1
            var forward = false
            while (a <= b) {
                val blank = surName[if (forward) b else a].code <= 32
                if (!forward) {
                    if (!blank) forward = true else a++
                } else {
                    if (!blank) break
                    b--
                }
            }
            surname = surName.subSequence(a, b + 1).toString()
            // The composite check digit is the last character of the second line in both layouts.
            finalCheckDigit = parts[1].substring(parts[1].length - 1, parts[1].length)
            surnameAndGivenNames = "$surname $givenNames"
        } else if (dg1.mrzInfo.documentType == DOC_TYPE_ID3) {
            mrzLines = dg1.mrzInfo.toString()
            val parts = mrzLines!!.split("\\n".toRegex()).toTypedArray()

            documentNumber = dg1.mrzInfo.documentNumber
            // ID3 second line: document number 0–8 with check at 9, birth date 13–18 with check at
            // 19, expiry 21–26 with check at 27.
            checkDigitOfBirthDate = parts[1].substring(19, 20)
            dateOfExpiry = getFormatedDate(dg1.mrzInfo.dateOfExpiry)
            // The optional data is split on fillers: the first token becomes optionalData and the
            // last token its check digit, e.g. "12345<<<<<<<<6" gives "12345" and "6".
            val data =
                dg1.mrzInfo.optionalData1.split("<".toRegex())
                    .toTypedArray()
            optionalData = data[0]
            checkDigitOfOptionalData = data[data.size - 1]
            sex = when {
                dg1.mrzInfo.gender == Gender.MALE -> "M"
                dg1.mrzInfo.gender == Gender.FEMALE -> "F"
                else -> "U"
            }

            // In this layout the personal number is taken from the optional data token, not from
            // mrzInfo.personalNumber.
            personalNumber = optionalData
            nationalityCode = dg1.mrzInfo.nationality
            val secName = dg1.mrzInfo.secondaryIdentifier.replace("<", " ")
            var i = 0
            var j = secName.length - 1
            var fwd = false
            while (i <= j) {
                val blank = secName[if (fwd) j else i].code <= 32
                if (!fwd) {
                    if (!blank) fwd = true else i++
                } else {
                    if (!blank) break
                    j--
                }
            }
            givenNames = secName.subSequence(i, j + 1).toString()
            issuingStateCode = dg1.mrzInfo.issuingState
            checkDigitOfNumber = parts[1].substring(9, 10)
            documentClassCode = dg1.mrzInfo.documentCode
            checkDigitOfExpiryDate = parts[1].substring(27, 28)
            dateOfBirth = getFormatedDate(dg1.mrzInfo.dateOfBirth)
            val surName = dg1.mrzInfo.primaryIdentifier.replace("<", " ")
            var a = 0
            var b = surName.length - 1
            var forward = false
            while (a <= b) {
                val blank = surName[if (forward) b else a].code <= 32
                if (!forward) {
                    if (!blank) forward = true else a++
                } else {
                    if (!blank) break
                    b--
                }
            }
            surname = surName.subSequence(a, b + 1).toString()
            finalCheckDigit = parts[1].substring(parts[1].length - 1, parts[1].length)
            surnameAndGivenNames = "$surname $givenNames"
        }
    }

    fun parseNfcData(dg11: DG11File) {
        // Multi-part address and birthplace entries are joined with "^" into single strings.
        address = StringUtils.join(dg11.permanentAddress, "^")
        placeOfBirthCity = StringUtils.join(dg11.placeOfBirth, "^")
        // A null DG11 birth date leaves the field null, but a malformed one throws ParseException
        // out of this method.
        fullDataOfBirth = dg11.fullDateOfBirth?.let { SimpleDateFormat("yyyyMMdd").parse(it) }
    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val message = JSONObject()
        message.put("document_number", documentNumber)
        message.put("check_digit_of_birth_date", checkDigitOfBirthDate)
        message.put("date_of_expiry", dateOfExpiry)
        message.put("optional_data", optionalData)
        message.put("sex", sex)
        message.put("personal_number", personalNumber)
        message.put("issuing_state", issuingState)
        message.put("surname_and_given_names", surnameAndGivenNames)
        message.put("nationality_code", nationalityCode)
        message.put("nationality", nationality)
        message.put("given_names", givenNames)
        message.put("issuing_state_code", issuingStateCode)
        message.put("mrz_lines", mrzLines)
        message.put("check_digit_of_document_number", checkDigitOfNumber)
        message.put("document_class_code", documentClassCode)
        message.put("check_digit_of_expiry_date", checkDigitOfExpiryDate)
        message.put("date_of_birth", dateOfBirth)
        message.put("surname", surname)
        message.put("final_check_digit", finalCheckDigit)
        message.put("address", address)
        message.put("place_of_birth_city", placeOfBirthCity)
        return message
    }

    /**
     * Converts an MRZ yyMMdd date to dd/MM/yyyy, e.g. "900115" becomes "15/01/1990".
     * SimpleDateFormat places two-digit years within 80 years before and 20 after the current
     * time. On ParseException the input is logged and returned unchanged.
     */
    private fun getFormatedDate(date: String): String {
        var newDate = date
        try {
            val currentDate = SimpleDateFormat("yyMMdd")
            val newFormat = SimpleDateFormat("dd/MM/yyyy")
            newDate = newFormat.format(currentDate.parse(date))
        } catch (e: ParseException) {
            dobLog!!.error(TAG, e.message)
        }

        return newDate
    }

    companion object {
        private const val TAG = "NFCPersonalData"
        /**
         * Values are compared against mrzInfo.documentType. Only ID1 and ID3 are handled, so other
         * types leave every DG1 field unset.
         */
        const val DOC_TYPE_UNSPECIFIED = 0 // Document type is not known
        const val DOC_TYPE_ID1 = 1 // Three lines of thirty chars
        const val DOC_TYPE_ID2 = 2
        const val DOC_TYPE_ID3 = 3 // Two lines of forty-four chars
    }

    /**
     * Read from ObCore once, when the instance is constructed.
     */
    private val dobLog: DobLog? = ObCore.dobLog
}
