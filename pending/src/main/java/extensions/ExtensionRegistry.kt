/*
 * Keeps string-keyed extensions and, on closeAll, calls close on each stored extension, in no set
 * order.
 */
package extensions

import org.koin.core.Koin

import java.util.HashMap

class ExtensionRegistry(
    private val _koin: Koin
) {
       private val extensions: HashMap<String, Extension> = HashMap()

    /**
     * Closes all registered extensions.
     */
    fun closeAll() {
        for (extension in extensions.values) {
            extension.close()
        }
    }
}
