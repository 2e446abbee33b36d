/*
 * Holds a ServiceModule reference and prints itself as Removed[ref].
 */
package app.coroutines

internal class Removed(
    @JvmField val ref: ServiceModule,
) {
    override fun toString() = "Removed[$ref]"
}
