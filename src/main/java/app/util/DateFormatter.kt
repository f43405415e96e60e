/*
 * Formats an epoch-millisecond timestamp in the default locale, either as a two-digit day of month
 * or as a short month name with a four-digit year.
 */
package app.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Long?.formatDay(): String {
    return try {
        val locale = Locale.getDefault()
        val pattern = "dd"
        val dateFormat: DateFormat = SimpleDateFormat(pattern, locale)
        // A null receiver gives a null date; format then throws, and the catch below turns that
        // into an empty string.
        val date = this?.let { Date(it) }
        dateFormat.format(date)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun Long?.formatMonthYear(): String {
    return try {
        val locale = Locale.getDefault()
        val pattern = "MMM yyyy"
        val dateFormat: DateFormat = SimpleDateFormat(pattern, locale)
        val date = this?.let { Date(it) }
        dateFormat.format(date)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
