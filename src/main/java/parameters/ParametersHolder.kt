package parameters

import kotlin.reflect.KClass

/**
 * DefinitionParameters are used to pass input values to a definition
 *
 * Used to inject arguments in factories
 *
 * @param _values : parameters values
 */
class ParametersHolder(private val _values: List<Any?> = ArrayList()) {

        /**
         * Returns the first value that is an instance of the class, or null when none matches.
         */
        fun<T> firstOfType(clazz: KClass<*>): T? = _values.filter {clazz.isInstance(it)}.firstOrNull() as T

    /**
     * Values are joined with commas after the fixed prefix.
     */
    override fun toString(): String {
        return "DefinitionParameters${_values.joinToString()}"
    }

    companion object
}
