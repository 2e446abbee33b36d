/*
 * Pool contract: release offers an instance back, and acquire returns one or null.
 */
package app.pool

interface ObjectPool<T> {
    fun release(instance: T): Boolean

    fun acquire(): T?
}
