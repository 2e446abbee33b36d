/*
 * Parses text such as "1.5 MB" into a byte count using powers of 1024, returning null for
 * malformed input.
 */
package app.log

import kotlin.math.pow

object SizeParser {

    val instance: SizeParser get() = this
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    fun parseBytes(value: String): Long? {
        return try {
            val sizeComponents = value.split(" ")

            // Exactly one space must separate number and unit; extra spaces give null.
            if (sizeComponents.size != 2) {
                return null
            }

            val sizeValue = sizeComponents[0].toDouble()
            val unit = sizeComponents[1]

            // Unit matching ignores case, and the index is the power of 1024: "2 kb" gives 2 *
            // 1024 = 2048.
            val powerIndex = units.indexOf(unit.uppercase())

            if (powerIndex == UNKNOWN_UNIT) {
                return null
            }

            (sizeValue * 1024.0.pow(powerIndex)).toLong()
        } catch (e: NumberFormatException) {
            null
        }
    }

    private const val UNKNOWN_UNIT = -1
}
