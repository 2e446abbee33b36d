/*
 * Open subclass of ComparableUtilsBase that adds no members of its own.
 */
package app.ordering

internal open class ComparableUtilsImpl : ComparableUtilsBase()
