/*
 * Persists the chat protection on/off flag in a private SharedPreferences file, shared through a
 * lazily created, double-checked singleton.
 */
package app.belbedex

import android.content.Context
import android.content.SharedPreferences

class BelbeDexSettings(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Reads false when never written; the setter saves asynchronously via apply().
     */
    internal var isFeatureOn: Boolean
        get() = preferences.getBoolean(CHAT_PROTECTION_FEATURE_STATE, false)
        set(value) { preferences.edit().putBoolean(CHAT_PROTECTION_FEATURE_STATE, value).apply() }

    companion object {
        @Volatile private var instance: BelbeDexSettings? = null

        /**
         * Only the first call's context opens the preferences; later arguments are ignored.
         */
        fun getInstance(context: Context): BelbeDexSettings =
            instance ?: synchronized(this) {
                instance ?: BelbeDexSettings(context).also { instance = it }
            }

        private const val FILE_NAME = "CHAT_PROTECTION_MODULE_SETTINGS"
        private const val CHAT_PROTECTION_FEATURE_STATE = "IS_FEATURE_ON"
    }

}
