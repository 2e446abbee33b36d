package app.ordering

import java.util.Comparator

/**
 * Root of the comparison helpers of this package: null-safe comparison of comparable values
 * (null first) and the natural order, as kotlin.comparisons gives them.
 */
internal open class ComparableUtils {
    companion object {
        fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int = kotlin.comparisons.compareValues(a, b)

        fun <T : Comparable<T>> naturalOrder(): Comparator<T> = kotlin.comparisons.naturalOrder()
    }
}
