/*
 * Wraps a sequence so iteration lazily applies transformer to each element; flatMap passes the
 * same source and transformer on to FlatteningSequence.
 */
package sequence

internal class TransformingSequence<T, R>
constructor(private val sequence: Sequence<T>, private val transformer: (T) -> R) : Sequence<R> {
    internal fun <E> flatMap(iterator: (R) -> Iterator<E>): Sequence<E>{
        return FlatteningSequence(sequence, transformer, iterator)
    }
    override fun iterator(): Iterator<R> = object : Iterator<R> {
            val iterator = sequence.iterator()
            override fun hasNext() = iterator.hasNext()
            override fun next() = transformer(iterator.next())
        }
}
