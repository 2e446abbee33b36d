package koin.definition

import kotlin.reflect.KClass
import qualifier.Qualifier
import utils.HashUtils

/**
 * Creates a unique key for an instance based on its class, qualifier, and scope.
 *
 * @param clazz The class of the instance.
 * @param typeQualifier The qualifier of the instance, or null if none.
 * @param scopeQualifier The qualifier of the scope the instance belongs to.
 * @return A unique key for the instance.
 */
fun createKey(clazz: KClass<*>, typeQualifier: Qualifier?, scopeQualifier: Qualifier): String {
    // A null type qualifier leaves an empty middle segment, so it yields the same key as a
    // qualifier whose value is empty.
    val qualifierString = typeQualifier?.value ?: ""
    return "${HashUtils.className(clazz)}:$qualifierString:$scopeQualifier"
}
