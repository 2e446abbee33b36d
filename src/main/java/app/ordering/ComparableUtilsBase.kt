/*
 * Open subclass of ComparableUtils that adds no members, so it inherits everything unchanged.
 */
package app.ordering

internal open class ComparableUtilsBase : ComparableUtils()
