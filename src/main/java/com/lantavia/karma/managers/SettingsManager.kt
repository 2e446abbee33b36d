/*
 * Persists whether karma reports are enabled, in a private preferences file opened from the
 * application context.
 */
package com.lantavia.karma.managers

import android.content.Context
import android.content.SharedPreferences

object SettingsManager {
    private const val PREFS_FILE_NAME = "karma.sdk.settings"
    private const val PREF_KARMA_REPORTS_STATUS = "PREF_KARMA_REPORTS_STATUS"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        this.prefs = context.applicationContext.getSharedPreferences(
            PREFS_FILE_NAME,
            Context.MODE_PRIVATE
        )
    }

    fun setKarmaReportsStatus(enabled: Boolean) {
        prefs?.edit()?.putBoolean(PREF_KARMA_REPORTS_STATUS, enabled)?.apply()
    }

    fun getKarmaReportsStatus(): Boolean {
        // A stored value wins. With prefs loaded but nothing saved the result is true, and before
        // init it is false.
        return prefs?.getBoolean(PREF_KARMA_REPORTS_STATUS, true) ?: false
    }
}
