/*
 * Singleton comparator that swaps the operands before compareTo, so larger values sort first;
 * reversing it returns NaturalOrderComparator.
 */
package app.ordering

import java.util.Comparator

internal object ReverseOrderComparator : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)

    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator
}
