/*
 * Lazily creates one DataStore per delegate instance on the first property read and returns that
 * same instance afterwards, using double-checked locking over a volatile field.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.Volatile
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class DataStoreDelegate<T>(
    private val fileName: String,
    private val serializer: Serializer<T>,
    private val corruptionHandler: ReplaceFileCorruptionHandler<T>?,
    private val produceMigrations: (Context) -> List<DataMigration<T>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<T>> {
    @Volatile private var store: DataStore<T>? = null
    private val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<T> {
        val currentStore = store
        if (currentStore != null) return currentStore
        // The null check is repeated under the lock, so two threads that both missed the fast path
        // still create only one store.
        return synchronized(lock) {
            if (store == null) {
                // Only the application context reaches the migrations and the file lambda, so
                // neither keeps a reference to thisRef.
                val applicationContext = thisRef.applicationContext
                store = DataStoreFactory.create(
                    serializer,
                    corruptionHandler,
                    produceMigrations(applicationContext),
                    scope
                ) {
                    applicationContext.datastoreFile(fileName)
                }
            }
            store!!
        }
    }
}
