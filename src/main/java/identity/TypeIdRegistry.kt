package identity

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

/**
 * A registry that assigns a stable, sequential integer ID to each class.
 *
 * Type `K` is the base type (or marker interface) for the keys managed by this registry.
 * Each concrete key class gets a unique ID the first time it appears.
 *
 * IDs are assigned incrementally by a counter owned by this registry instance
 * and are stored under `kClass.qualifiedName!!`.
 */
abstract class TypeIdRegistry<K : Any, V : Any> {

    /**
     * Creates an accessor bound to the ID of [kClass], assigning an ID if this is the first time.
     */
    fun <T : V, KK : K> createKey(kClass: KClass<KK>): ComparatorUtils<K, V, T> {
        // The accessor captures both the class and its ID, so later lookups need not touch the
        // registry map.
        return ComparatorUtils(kClass, idFor(kClass))
    }

    /**
     * Returns the integer ID assigned to [kClass], creating one if this is the first time.
     *
     * The ID persists for the lifetime of this registry.
     */
    fun <T : K> idFor(kClass: KClass<T> ): Int {
        // Anonymous and local classes have no qualified name, so this throws for them. Two
        // distinct classes sharing a qualified name would share one ID.
        return resolveId(idPerType, kClass.qualifiedName!!) { nextId.getAndIncrement() }
    }

    /** All IDs currently assigned by this registry. */
    protected fun allIds(): Collection<Int> = idPerType.values

    /**
     * Returns the ID stored under [key] in [idPerType], computing it with [factory] if absent.
     */
    abstract fun resolveId(
        idPerType: ConcurrentHashMap<String, Int>,
        key: String,
        factory: (String) -> Int
    ): Int

    /**
     * Keyed by qualified name rather than KClass, so the map is per registry instance. Two
     * registries may hand different IDs to the same class.
     */
    private val idPerType = ConcurrentHashMap<String, Int>()
    private val nextId = AtomicInteger(0)
}
