package app.platform

import android.content.Context
import app.resources2.StringIds

object ByteSizeFormatter {

    /// Formats a byte count in the most fitting unit: below 1 MB in KB, below 1 GB in MB, below 1 TB in GB, otherwise in TB.
    /// Uses 1024 as the base: 1KB = 1024 B; 1MB = 1024² B; 1GB = 1024³ B; 1TB = 1024⁴ B
    /// - Returns: formatted size value
    private fun formatDecimal(bytesValue: Double, fractionDigits: Int): String {
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.${fractionDigits}f", bytesValue)
    }

    /**
     * For example 1,572,864 bytes is at least 1024² and below 1024³, so it is MEGABYTE with "1.5"
     * at one fraction digit.
     */
    private fun toUnitAndValue(bytesValue: Long, fractionDigits: Int): Pair<ByteUnit, String> {
        val bytesAmount = bytesValue.toDouble()
        // Values below 1 MB, including 0 and negatives, are given in KB: 512 bytes becomes "0.5".
        return if (bytesAmount.toDouble() < 1.048_576e+6) {
            // 1kb, KiB, kibibyte
            Pair(ByteUnit.KILOBYTE, formatDecimal(bytesAmount / 1024.0, fractionDigits))
        } else if (bytesAmount.toDouble() < 1.073_741_824e+9) {
            // 1mb = 1024² = 1,048,576
             Pair(ByteUnit.MEGABYTE, formatDecimal(bytesAmount / 1.048_576e+6, fractionDigits))
        } else if (bytesAmount.toDouble() < 1.099_511_627_776e+12) {
            // 1 GB = 1024³ = 1.073.741.824
            Pair(ByteUnit.GIGABYTE, formatDecimal(bytesAmount / 1.073_741_824e+9, fractionDigits))
         } else {
            // 1 TB = 1024⁴ = 1.099.511.627.776
            Pair(ByteUnit.TERABYTE, formatDecimal(bytesAmount / 1.099_511_627_776e+12, fractionDigits))
        }
    }

    /**
     * BYTE is never produced by toUnitAndValue, so the empty-string branch is never reached.
     */
    fun formatSize(bytesValue: Long, context: Context, fractionDigits: Int = 1): String {
        val unitAndValue = toUnitAndValue(bytesValue = bytesValue, fractionDigits = fractionDigits)
        return when (unitAndValue.first) {
            ByteUnit.KILOBYTE -> context.getString(
                StringIds.usedKb,
                unitAndValue.second
            )
            ByteUnit.MEGABYTE -> context.getString(
                StringIds.usedMb,
                unitAndValue.second
            )
            ByteUnit.GIGABYTE -> context.getString(
                StringIds.usedGb,
                unitAndValue.second
            )
            ByteUnit.TERABYTE -> context.getString(
                StringIds.usedTb,
                unitAndValue.second
            )
            else -> "" // Bytes
        }
    }
}
