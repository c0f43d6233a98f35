/*
 * Parses the machine-readable-zone lines of an identity document into named string fields and
 * exports them as JSON. The constructor chooses a fixed-column layout by type: TD1 reads three
 * 30-character lines and TD3 reads two 44-character lines, slicing each field out by position. The
 * holder's name field is then split into surname and given names. Dates are stored raw as yyMMdd
 * and converted to dd/MM/yyyy only when requested, falling back to the raw text on a parse error,
 * which is logged through a DobLog configured from OBConfig. toJSON reads the fields, so it must
 * be called after construction.
 */
package com.zenmeto.onboarding.capturer.entity.mrz

import android.text.TextUtils
import com.zenmeto.doblogger.DobLog
import com.zenmeto.doblogger.DobLogImp
import com.zenmeto.doblogger.library.entities.DataConexion
import com.zenmeto.onboarding.OBConfig
import com.zenmeto.onboarding.ObCore
import com.zenmeto.onboarding.commons.entity.StringUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject

/**
 * The type argument is read only by the init block; it is not stored.
 */
class MRZData(
    /**
     * Lines of the MRZ
     */
    private var lines: Array<String?>,
    type: MRZTypes
) {
    /**
     * Assigned in init and used only by the two date formatters to log parse errors.
     */
    private var dobLog: DobLog? = null
    /**
     * Document class code from MRZ
     */
    var documentClassCode: String? = null
    /**
     * Issuing State Code from MRZ
     */
    var issuingStateCode: String? = null
    /**
     * Document Holder Name
     */
    var name: String? = null
    /**
     * Document Holder Surname
     */
    var surname: String? = null
    /**
     * Document Holder second surname
     */
    var secondSurname: String? = null
    /**
     * Document Number
     */
    var documentNumber: String? = null
    /**
     * Document number check digit
     */
    var documentNumberCheckDigit: String? = null
    /**
     * Nationality code
     */
    var nationalityCode: String? = null
    /**
     * Date of birth with the format yyMMdd
     */
    var dateOfBirth: String? = null
    /**
     * Date of birth check digit
     */
    var dateOfBirthCheckDigit: String? = null
    /**
     * Sex
     */
    var sex: String? = null
    /**
     * Date of expiry with the format yyMMdd
     */
    var dateOfExpiry: String? = null
    /**
     * Date of expiry check digit
     */
    var dateOfExpiryCheckDigit: String? = null
    /**
     * Optional data 1
     */
    var optionalData1: String? = null
    /**
     * Optional data check digit 1
     */
    var optionalDataCheckDigit1: String? = null
    /**
     * Optional data 2
     */
    var optionalData2: String? = null
    /**
     * Optional data check digit 2
     */
    var optionalDataCheckDigit2: String? = null
    /**
     * Final check digit
     */
    var finalCheckDigit: String? = null
    /**
     * Final check digit String
     */
    var finalCheckDigitString: String? = null
    /**
     * Filled by the compute methods with the lines joined by newlines; the setter can replace it
     * afterwards.
     */
    private var fullMrzString: String? = null
    fun getFullMrzString(): String? {
        return fullMrzString
    }

    /**
     * Set the mrz full string (all mrz lines)
     * @param fullMrzString
     */
    fun setFullMrzString(fullMrzString: String?) {
        this.fullMrzString = fullMrzString
    }

    fun getLines(): Array<String?> {
        return lines
    }

    /**
     * Set MRZ lines
     * @param lines
     */
    fun setLines(lines: Array<String?>) {
        // Only the array is replaced: fields already parsed in init are not recomputed, although
        // toJSON will emit the new lines under mrz_lines.
        this.lines = lines
    }

    /**
     * Fills the MRZ data from the lines according to the MRZ type
     */
    init {
        dobLog = initDoBLogger()
        // This block sits below every property initializer on purpose. Kotlin runs initializers
        // and init blocks in textual order, so moving it higher would let the "= null"
        // initializers wipe out the parsed values. Any type other than TD1 or TD3 leaves every
        // field null.
        if (type === MRZTypes.TD1) {
            computeTD1()
        } else if (type === MRZTypes.TD3) {
            computeTD3()
        }
    }

    /**
     * Date of birth formatted with the format dd/MM/yyyy
     * @return Date of birth formatted with the format dd/MM/yyyy
     */
    fun getDateOfBirthFormatted(): String? {
        var formatedDate: String?
        try {
            // Two-digit years are resolved to within the 100 years before the current date.
            val dateString = SimpleDateFormat("yyMMdd")
            val yearStart = Calendar.getInstance()
            yearStart.add(Calendar.YEAR, -100)
            dateString.set2DigitYearStart(yearStart.time)
            // Example with the pivot set 100 years back: "850312" becomes 12/03/1985, and "991231"
            // becomes 31/12/1999. A birth date is therefore never placed in the future.
            val date = dateString.parse(dateOfBirth)
            val dateFormat = SimpleDateFormat("dd/MM/yyyy")
            formatedDate = dateFormat.format(date)
        } catch (e: ParseException) {
            dobLog!!.error(TAG, e.message)
            formatedDate = dateOfBirth
        }
        return formatedDate
    }

    /**
     * Date of expiry formatted with the format dd/MM/yyyy
     * @return Date of expiry formatted with the format dd/MM/yyyy
     */
    fun getDateOfExpiryFormatted(): String? {
        var formatedDate: String?
        try {
            val dateString = SimpleDateFormat("yyMMdd")
            // No pivot is set here, so SimpleDateFormat's default applies: two-digit years fall
            // between 80 years before and 20 years after now. For example, "300115" becomes
            // 15/01/2030.
            val date = dateString.parse(dateOfExpiry)
            val dateFormat = SimpleDateFormat("dd/MM/yyyy")
            formatedDate = dateFormat.format(date)
        } catch (e: ParseException) {
            dobLog!!.error(TAG, e.message)
            formatedDate = dateOfExpiry
        }
        return formatedDate
    }

    /**
     * Each non-null line needs at least 30 characters, because substring throws
     * StringIndexOutOfBoundsException past its end.
     */
    fun computeTD1() {
        val line1 = lines!![0]
        val line2 = lines!![1]
        val line3 = lines!![2]
        documentClassCode = if (line1 != null) line1.substring(0, 2) else null
        issuingStateCode = if (line1 != null) line1.substring(2, 5) else null
        documentNumber = if (line1 != null) line1.substring(5, 14) else null
        documentNumberCheckDigit = if (line1 != null) line1.substring(14, 15) else null
        optionalData1 = if (line1 != null) line1.substring(15, 30) else null
        dateOfBirth = if (line2 != null) line2.substring(0, 6) else null
        dateOfBirthCheckDigit = if (line2 != null) line2.substring(6, 7) else null
        sex = if (line2 != null) line2.substring(7, 8) else null
        dateOfExpiry = if (line2 != null) line2.substring(8, 14) else null
        dateOfExpiryCheckDigit = if (line2 != null) line2.substring(14, 15) else null
        nationalityCode = if (line2 != null) line2.substring(15, 18) else null
        optionalData2 = if (line2 != null) line2.substring(18, 29) else null
        finalCheckDigit = if (line2 != null) line2.substring(29, 30) else null
        finalCheckDigitString = (if (line1 != null) line1.substring(5, 30) else null) +
                dateOfBirth + dateOfBirthCheckDigit +
                dateOfExpiry + dateOfExpiryCheckDigit +
                optionalData2
        // trimIndent drops the first and last blank lines and the shared indentation, leaving
        // "line1\nline2\nline3".
        fullMrzString = """
             $line1
             $line2
             $line3
             """.trimIndent()
        // The third line holds only the name field, cut to its first 30 characters.
        if (line3 != null) processSurnameAndGivenNames(line3.substring(0, 30))
    }

    private fun computeTD3() {
        val line1 = lines!![0]
        val line2 = lines!![1]
        documentClassCode = if (line1 != null) line1.substring(0, 2) else null
        issuingStateCode = if (line1 != null) line1.substring(2, 5) else null
        if (line1 != null) {
            val surnames = line1.substring(5, 44)
            if (surnames != null) processSurnameAndGivenNames(surnames)
        }
        documentNumber = if (line2 != null) line2.substring(0, 9) else null
        documentNumberCheckDigit = if (line2 != null) line2.substring(9, 10) else null
        nationalityCode = if (line2 != null) line2.substring(10, 13) else null
        dateOfBirth = if (line2 != null) line2.substring(13, 19) else null
        dateOfBirthCheckDigit = if (line2 != null) line2.substring(19, 20) else null
        sex = if (line2 != null) line2.substring(20, 21) else null
        dateOfExpiry = if (line2 != null) line2.substring(21, 27) else null
        dateOfExpiryCheckDigit = if (line2 != null) line2.substring(27, 28) else null
        optionalData1 = if (line2 != null) line2.substring(28, 42) else null
        optionalDataCheckDigit1 = if (line2 != null) line2.substring(42, 43) else null
        finalCheckDigit = if (line2 != null) line2.substring(43, 44) else null
        // Composite for the final check digit. It uses columns 0-10 (document number and check),
        // 13-20 (birth date and check) and 21-43 (expiry, its check, optional data and its check).
        // It skips nationality at 10-13 and sex at 20.
        finalCheckDigitString = (if (line2 != null) line2.substring(0, 10) else null) +
                (if (line2 != null) line2.substring(13, 20) else null) +
                (if (line2 != null) line2.substring(21, 43) else null)
        fullMrzString = """
             $line1
             $line2
             """.trimIndent()
    }

    private fun processSurnameAndGivenNames(line: String) {
        val stripFillers = StringUtils.trimStringByString(line, "<")
        // Kotlin's split keeps empty trailing parts, so fillers left at the ends would add parts
        // and fail the size check below.
        val names = stripFillers.split("<<".toRegex()).toTypedArray()
        // Example, if the trim removes the end fillers: "GARCIA<LOPEZ<<JUAN<CARLOS<<<<" gives
        // surname "GARCIA LOPEZ" and name "JUAN CARLOS". With any count other than two parts, both
        // stay null.
        if (names.size == 2) {
            surname = names[0].replace("<", " ")
            name = names[1].replace("<", " ")
        }
    }

    /**
     * Return a JSONObject with the MRZ info
     * @return JSONObject with the MRZ info
     * @throws JSONException
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("document_number", documentNumber)
        json.put("check_digit_of_birth_date", dateOfBirthCheckDigit)
        json.put("date_of_expiry", getDateOfExpiryFormatted())
        // optionalData1 must be non-null here, or this throws NullPointerException. Its "<"
        // fillers are removed before export.
        json.put("optional_data", optionalData1!!.replace("<", ""))
        json.put("sex", sex)
        // For Spanish documents, the same optional data is exported again as personal_number.
        if (nationalityCode == "ESP") json.put("personal_number", optionalData1!!.replace("<", ""))
        json.put("surname_and_given_names", "$surname $name")
        json.put("nationality_code", nationalityCode)
        json.put("given_names", name)
        json.put("issuing_state_code", issuingStateCode)
        // Exports the current lines array, which may differ from the parsed fields if setLines was
        // called after construction.
        json.put("mrz_lines", TextUtils.join("\n", lines))
        json.put("check_digit_of_document_number", documentNumberCheckDigit)
        json.put("document_class_code", documentClassCode)
        json.put("check_digit_of_expiry_date", dateOfExpiryCheckDigit)
        json.put("date_of_birth", getDateOfBirthFormatted())
        json.put("surname", surname)
        json.put("final_check_digit", finalCheckDigit)
        return json
    }

    companion object {
        private val TAG = MRZData::class.java.simpleName

        /**
         * Called once per instance from init. It pairs the mapped environment with the current
         * user id and bearer token before enabling logging according to the OBConfig flags.
         */
        fun initDoBLogger(): DobLog? {
            val dataConexion =
                DataConexion(dataEnvironment, ObCore.userId, OBConfig.bearer)
            return DobLogImp.Companion.init(
                OBConfig.logEnable,
                OBConfig.showLogs,
                dataConexion
            )
        }

        /**
         * Logger environment matching the configured environment, DES by default
         */
        private val dataEnvironment: DataConexion.Environment
            private get() {
                when (OBConfig.environment) {
                    OBConfig.Environment.API -> return DataConexion.Environment.API
                    OBConfig.Environment.DEMO -> return DataConexion.Environment.DEMO
                    OBConfig.Environment.DES -> return DataConexion.Environment.DES
                    OBConfig.Environment.PRE -> return DataConexion.Environment.PRE
                    OBConfig.Environment.PRO -> return DataConexion.Environment.PRO
                    // CUSTOM has no logger counterpart, so it falls back to DES.
                    OBConfig.Environment.CUSTOM -> return DataConexion.Environment.DES
                }
                return DataConexion.Environment.DES
            }
    }
}
