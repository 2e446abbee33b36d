/*
 * Factory that returns a ParametersHolder with an empty value list.
 */
package parameters

fun create() = ParametersHolder()
