/*
 * Singleton comparator that orders values by their own compareTo; reversing it returns the
 * ReverseOrderComparator singleton.
 */
package app.ordering

import java.util.Comparator

internal object NaturalOrderComparator : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = a.compareTo(b)

    override fun reversed(): Comparator<Comparable<Any>> = ReverseOrderComparator
}
