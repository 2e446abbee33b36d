/*
 * Exposes static forwarders, callable from Java, that hand nullable-value comparison and
 * natural-order comparators to ComparableUtils unchanged.
 */
package app.ordering

import java.util.Comparator

internal class DoubleComparator : ComparableUtilsImpl() {
    companion object {
        @JvmStatic
        fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int = ComparableUtils.compareValues(a, b)

        @JvmStatic
        fun <T : Comparable<T>> naturalOrder(): Comparator<T> = ComparableUtils.naturalOrder()
    }
}
