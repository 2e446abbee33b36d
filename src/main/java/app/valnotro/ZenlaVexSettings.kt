/*
 * Persists the feature's on/off flag in a private SharedPreferences file, reached through one
 * lazily created shared instance.
 */
package app.valnotro

import android.content.Context
import android.content.SharedPreferences

class ZenlaVexSettings(context: Context) {
    // Get shared preferences
    private val preferences = context.getSharedPreferences("SCAM_ALERT_MODULE_SETTINGS", Context.MODE_PRIVATE)

    companion object {
        @Volatile
        private var instance: ZenlaVexSettings ? = null

        fun getInstance(context: Context): ZenlaVexSettings {
            // Double-checked locking; the first caller's context builds the instance, and later
            // contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: ZenlaVexSettings(context).also { instance = it }
            }
        }
    }

    fun isFeatureOn(): Boolean {
        // Returns false until a value has been written.
        return preferences.getBoolean("IS_FEATURE_ON", false)
    }

    fun setFeatureOn(bStatus: Boolean) {
        // apply() commits to disk asynchronously.
        preferences.edit().putBoolean("IS_FEATURE_ON", bStatus).apply()
    }


}
