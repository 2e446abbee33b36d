package arrays

/**
 * Array helpers for callers that reach them through a named object.
 */
object ArrayUtils {
    /** The element at [index], or null when the index lies outside the array. */
    @JvmStatic
    fun getOrNull(array: IntArray, index: Int): Int? =
        if (index >= 0 && index < array.size) array[index] else null
}
