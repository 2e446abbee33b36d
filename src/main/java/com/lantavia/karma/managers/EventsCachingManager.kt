/*
 * Remembers the last value of each feature setting in a private preferences file, keyed by feature
 * and setting name. Before init is called, saving does nothing and reading returns an empty
 * string.
 */
package com.lantavia.karma.managers

import android.content.Context
import android.content.SharedPreferences

internal object EventsCachingManager {
    private const val PREFS_FILE_NAME = "karma.sdk.events.state.caching"
    private const val PREF_PREFIX_SETTINGS = "SETTINGS:"

    private var mPrefs: SharedPreferences? = null

    fun init(ctx: Context) {
        mPrefs = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
    }

    fun saveSettingState(feature: String, settingName: String, value: String) {
        // Example: feature wifi and setting scan give the key SETTINGS::wifi:scan, because the
        // prefix already ends in a colon.
        mPrefs?.edit()?.putString("$PREF_PREFIX_SETTINGS:$feature:$settingName", value)?.apply()
    }

    fun getSettingState(feature: String, settingName: String): String {
        return mPrefs?.getString("$PREF_PREFIX_SETTINGS:$feature:$settingName", "") ?: ""
    }
}
