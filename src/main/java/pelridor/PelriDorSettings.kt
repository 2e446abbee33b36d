/*
 * Persists the app anomaly on/off flag in private SharedPreferences through a single process-wide
 * instance.
 */
package pelridor

import android.content.Context
import android.content.SharedPreferences

internal class PelriDorSettings(context: Context) {
    companion object {
        private const val IS_FEATURE_ON = "IS_FEATURE_ON"

        @Volatile
        private var instance: PelriDorSettings? = null

        /**
         * Double-checked locking on the volatile field: the first caller's context builds the
         * instance, and contexts passed later are ignored.
         */
        fun getOrCreate(context: Context): PelriDorSettings {
            return instance ?: synchronized(this) {
                instance ?: PelriDorSettings(context).also {
                    instance = it
                }
            }
        }
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences("APP_ANOMALY_MODULE_SETTINGS", Context.MODE_PRIVATE)

    /**
     * Reads false until set; writes use apply, so they are saved asynchronously.
     */
    var isFeatureOn: Boolean
        get() = preferences.getBoolean(IS_FEATURE_ON, false)
        set(isOn) {
            preferences.edit().putBoolean(IS_FEATURE_ON, isOn).apply()
        }
}
