/*
 * Null-tolerant helpers: a non-null, non-empty string check, and conversion of a JSON array into a
 * list of strings.
 */
package app.json

import org.json.JSONArray
import org.json.JSONException

fun String?.isNotEmpty2() = this != null && isNotEmpty()

@Throws(JSONException::class)
fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    val size = length()
    return ArrayList<String>().apply {
        repeat(size) { i ->
            add(getString(i))
        }
    }
}
