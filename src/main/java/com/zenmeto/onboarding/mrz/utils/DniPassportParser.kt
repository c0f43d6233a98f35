package com.zenmeto.onboarding.mrz.utils

import com.zenmeto.onboarding.capturer.entity.mrz.MRZTypes
import com.zenmeto.onboarding.capturer.entity.mrz.MRZValidator
import com.zenmeto.onboarding.mrz.model.DocumentResult

/**
 * Finds an ICAO 9303 machine readable zone in the text read from a frame: a TD3 passport (two lines
 * of 44 characters, the first starting with P) or a TD1 ID card (three lines of 30, the first
 * starting with I, A or C). Each field's usual OCR confusions are undone by its kind (letters where
 * a country code or a name stands, digits in dates and check digits), and the lines are taken only
 * when every check digit holds.
 */
object DniPassportParser {

    // Per position: A letter or '<', 9 digit (or '<' filler), X any MRZ character.
    private val TD3_FIELDS = arrayOf("A".repeat(44), "XXXXXXXXX9AAA9999999A9999999XXXXXXXXXXXXXX99")
    private val TD1_FIELDS = arrayOf("AAAAAXXXXXXXXX9XXXXXXXXXXXXXXX", "9999999A9999999AAAXXXXXXXXXXX9", "A".repeat(30))

    private val TO_LETTER = mapOf('0' to 'O', '1' to 'I', '2' to 'Z', '5' to 'S', '8' to 'B', '6' to 'G')
    private val TO_DIGIT = mapOf('/' to '7', 'O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1', 'Z' to '2', 'S' to '5', 'B' to '8', 'G' to '6')

    fun parser(text: String): DocumentResult {
        val lines = text.lines().map { clean(it) }.filter { it.isNotEmpty() }
        for (i in 0 until lines.size - 1) {
            if (lines[i].startsWith("P")) {
                val mrz = fit(listOf(names(lines[i], 44), lines[i + 1].uppercase()), TD3_FIELDS)
                if (mrz != null && valid(mrz, MRZTypes.TD3)) return DocumentResult(DocumentResult.DocumentType.PASSPORT, arrayOf(*mrz))
            }
        }
        for (i in 0 until lines.size - 2) {
            if (lines[i][0] in "IAC") {
                val mrz = fit(listOf(lines[i].uppercase(), lines[i + 1].uppercase(), names(lines[i + 2], 30)), TD1_FIELDS)
                if (mrz != null && valid(mrz, MRZTypes.TD1)) return DocumentResult(DocumentResult.DocumentType.ID_CARD, arrayOf(*mrz))
            }
        }
        return DocumentResult(DocumentResult.DocumentType.OTHER, null)
    }

    /** Without the spaces OCR puts between groups; guillemets read for fillers become '<'. */
    private fun clean(line: String): String =
        line.replace(" ", "").replace("«", "<<").replace('‹', '<')

    /**
     * The name line: an MRZ holds only capitals, digits and '<', so any other mark read there (lower
     * case too) stands for fillers, and the fillers after the names run to the line's end whatever
     * their count was read as.
     */
    private fun names(line: String, length: Int): String {
        val read = String(CharArray(line.length) { i -> line[i].let { if (it in 'A'..'Z' || it in '0'..'9') it else '<' } }).trimEnd('<')
        return if (read.length > length) read else read.padEnd(length, '<')
    }

    /** The lines with each field's characters set to its kind, or null when a length does not fit. */
    private fun fit(lines: List<String>, fields: Array<String>): Array<String>? {
        if (lines.indices.any { lines[it].length != fields[it].length }) return null
        return Array(lines.size) { n ->
            String(CharArray(lines[n].length) { i ->
                val c = lines[n][i]
                when (fields[n][i]) {
                    'A' -> TO_LETTER[c] ?: c
                    '9' -> TO_DIGIT[c] ?: c
                    else -> c
                }
            })
        }
    }

    private fun valid(lines: Array<String>, type: MRZTypes): Boolean =
        lines.all { line -> line.all { it == '<' || it in '0'..'9' || it in 'A'..'Z' } } &&
            try {
                MRZValidator.validateMRZ(lines, type)
            } catch (e: NumberFormatException) {
                false // a check digit that is not a digit
            }
}
