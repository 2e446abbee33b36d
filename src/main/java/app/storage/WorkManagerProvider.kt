package app.storage

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager

/**
 * Returns the WorkManager instance, initializing it with a default
 * configuration first if it has not been initialized yet.
 */
@Synchronized
fun getWorkManager(context: Context): WorkManager {
    // Check-then-initialize is atomic only because of @Synchronized; WorkManager.initialize throws
    // if called twice.
    if (!WorkManager.isInitialized()) {
        val config = Configuration.Builder().build()
        // Application context avoids holding an Activity.
        WorkManager.initialize(context.applicationContext, config)
    }
    return WorkManager.getInstance(context)
}
