/*
 * Parses text to epoch milliseconds; malformed text throws ParseException, not null.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Locale

fun String.parseDateToMillis(format: String): Long? {
    return SimpleDateFormat(format, Locale.getDefault())
        .parse(this)?.time
}
