/*
 * Small string helpers that keep no state.
 */
package com.zenmeto.onboarding.commons.entity

object StringUtils {

    /** [text] without the leading and trailing runs of [trim]. */
    fun trimStringByString(text: String, trim: String): String {
        // Strips whole repeats from both ends: "xyxyAxy" trimmed by "xy" gives "A", and an empty
        // trim returns the text unchanged.
        var start = 0
        var end = text.length
        while (trim.isNotEmpty() && text.startsWith(trim, start) && start < end) start += trim.length
        // The bound against start keeps the two cuts from crossing, so "xyxy" trimmed by "xy"
        // gives an empty string.
        while (trim.isNotEmpty() && end - trim.length >= start && text.startsWith(trim, end - trim.length)) end -= trim.length
        return text.substring(start, end)
    }

    fun join(parts: List<String>?, separator: String): String? = parts?.joinToString(separator)
}
