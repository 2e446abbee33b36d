package identity

import kotlin.reflect.KClass

/**
 * Accessor handed out by [TypeIdRegistry.createKey]: it binds a key class to the stable id the
 * registry assigned to it, so a value of type [T] stored for that class can be found by [id]
 * without touching the registry again.
 */
class ComparatorUtils<K : Any, V : Any, T : V>(
    val key: KClass<out K>,
    val id: Int,
)
