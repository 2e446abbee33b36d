/*
 * Keeps up to maxPoolSize spare instances as an array stack: release pushes at index size, and
 * acquire pops the most recently released one.
 */
package app.pool

open class SimpleObjectPool<T : Any>(maxPoolSize: Int) : ObjectPool<T> {
    private val items: Array<T?>
    private var size = 0

    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxPoolSize)
    }

    override fun release(instance: T): Boolean {
        // Compares by identity, so releasing the same object twice throws IllegalStateException;
        // when the pool is full, release returns false and keeps nothing.
        check(!isInPool(instance)) { "Already in the pool!" }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }

    override fun acquire(): T? {
        return if (size > 0) {
            size--
            val releasedInstance = items[size]
            // Clearing the slot stops the pool from holding a reference to an instance it has
            // handed out.
            items[size] = null
            releasedInstance
        } else {
            null
        }
    }

    private fun isInPool(instance: T): Boolean {
        for (i in 0 until size) {
            if (items[i] === instance) {
                return true
            }
        }
        return false
    }

}
