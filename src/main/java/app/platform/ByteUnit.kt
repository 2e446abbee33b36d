/*
 * Size units among which ByteSizeFormatter picks a localized size string.
 */
package app.platform

enum class ByteUnit {
    BYTE, KILOBYTE, MEGABYTE, GIGABYTE, TERABYTE
}
