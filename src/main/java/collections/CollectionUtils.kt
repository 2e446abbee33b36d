package collections

/**
 * Small collection helpers.
 */
object CollectionUtils {
    /**
     * Copies the elements of any collection (for example an untyped list read from an intent extra)
     * into a new read-only list, keeping their order.
     */
    @JvmStatic
    fun toList(collection: Collection<*>?): List<Any?> {
        return if (collection == null) emptyList() else ArrayList<Any?>(collection)
    }
}
