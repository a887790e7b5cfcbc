package com.evdarix.lib.mlkc.utilities.general

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object KCDate {

    /**
     * Reads the API's yyyy-MM-dd dates; null when empty or not such a date.
     */
    fun asDate(value: String?): Date? {
        if (value.isNullOrEmpty()) return null
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.isLenient = false
        return try {
            format.parse(value)
        } catch (e: ParseException) {
            null
        }
    }
}
