/*
 * Checks whether the text lines of a machine-readable zone are internally consistent for a given
 * document layout. validateMRZ dispatches on the layout type. Each layout check first tests the
 * line count, then lets MRZData split the lines into fields and compares each stored check digit
 * with one recomputed by calculateCheckDigit from the matching field. A TD1 or TD3 result is true
 * only when every listed condition holds.
 */
package com.zenmeto.onboarding.capturer.entity.mrz

object MRZValidator {
    /**
     * A character's value is its index plus one: '1'..'9' map to 1..9 and 'A'..'Z' to 10..35.
     */
    private val icaoLetters = arrayOf('1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z')
    private val icaoWeight: IntArray = intArrayOf(7, 3, 1)

    /**
     * A null type gives false, as does any type whose validator rejects the lines.
     */
    fun validateMRZ(mrzLines: Array<String>, mrzType: MRZTypes?): Boolean {
        mrzType?.let {
            when (it) {
                MRZTypes.TD1 -> return validateTD1(mrzLines)
                MRZTypes.TD2 -> return validateTD2(mrzLines)
                MRZTypes.TD3 -> return validateTD3(mrzLines)
            }
        }
        return false
    }

    private fun validateTD3(mrzLines: Array<String>): Boolean {
        // This is tested before MRZData is built, so field extraction only runs on two-line input.
        val condition1 = (mrzLines.size == 2)
        if (!condition1) return false
        val data = MRZData(arrayOf<String?>(*mrzLines), MRZTypes.TD3)

        // Only the second line's length is tested here.
        val condition2 = mrzLines[1]?.length == 44
        // Each !! throws a NullPointerException, rather than returning false, if MRZData left that
        // check digit null.
        val condition3 = (data.documentNumberCheckDigit!!.toInt() == calculateCheckDigit(data.documentNumber))
        val condition4 = (data.dateOfBirthCheckDigit!!.toInt() == calculateCheckDigit(data.dateOfBirth))
        val condition5 = (data.dateOfExpiryCheckDigit!!.toInt() == calculateCheckDigit(data.dateOfExpiry))
        val condition6 = (data.optionalDataCheckDigit1!!.toInt() == calculateCheckDigit(data.optionalData1))
        val condition7 = (data.finalCheckDigit!!.toInt() == calculateCheckDigit(data.finalCheckDigitString))
        return (condition1 && condition2 && condition3 && condition4 && condition5 && condition6 && condition7)
    }

    private fun validateTD2(mrzLines: Array<String>): Boolean {
        return false
    }

    private fun validateTD1(mrzLines: Array<String>): Boolean {
        val condition1 = (mrzLines.size == 3)
        if (!condition1) return false
        val data = MRZData(arrayOf<String?>(*mrzLines), MRZTypes.TD1)

        // Unlike TD3, no line length or optional-data check digit is compared.
        val condition4 = (data.documentNumberCheckDigit!!.toInt() == calculateCheckDigit(data.documentNumber))
        val condition5 = (data.dateOfBirthCheckDigit!!.toInt() == calculateCheckDigit(data.dateOfBirth))
        val condition6 = (data.dateOfExpiryCheckDigit!!.toInt() == calculateCheckDigit(data.dateOfExpiry))
        val condition7 = (data.finalCheckDigit!!.toInt() == calculateCheckDigit(data.finalCheckDigitString))
        return (condition1 && condition4 && condition5 && condition6 && condition7)
    }

    // ICAO 9303 check digit with weights 7, 3, 1; '0' and '<' count as zero, -1 on any other character
    private fun calculateCheckDigit(field: String?) = run {
        var result = 0
        var weightPos = 0

        // A null field throws here through !!.
        for (c in field!!.toCharArray()) {
            if (icaoLetters.toList().contains(c) || c == '0' || c == '<') {
                // For "A1", 'A' is 10 and '1' is 1, so the sum is 10*7 + 1*3 = 73 and the digit is
                // 3.
                val check = if (c == '0' || c == '<') 0 else icaoLetters.toList().indexOf(c) + 1
                result += check * icaoWeight[weightPos]
                // The weight index cycles 0, 1, 2, 0, so the weights repeat 7, 3, 1 every three
                // characters.
                weightPos = if (weightPos == 2) 0 else ++weightPos
            } else {
                return@run -1
            }
        }
        result % 10
    }
}
