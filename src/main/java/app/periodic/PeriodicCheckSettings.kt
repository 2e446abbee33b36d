package app.periodic

import android.content.Context
import android.content.SharedPreferences
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.privacy.AccountPrivacy
import org.joda.time.DateTime

/**
 * Account privacy settings kept on the device: the periodic check (on/off and its period in days),
 * the limits the server last reported, the last known account list (JSON) and the times of the
 * last check and of the last limit check. Without an SDK context reads give the defaults and writes
 * are dropped.
 */
object PeriodicCheckSettings {
    private const val PREFS_NAME = "account_privacy.periodic_check.prefs"
    private const val KEY_ENABLED = "periodic_check_enabled"
    private const val KEY_DAYS = "periodic_check_days"
    private const val KEY_SCAN_LIMIT = "scan_limit"
    private const val KEY_INVENTORY_LIMIT = "inventory_limit"
    private const val KEY_ACCOUNTS_JSON = "accounts_json"
    private const val KEY_LAST_CHECK_TIME = "last_check_time"
    private const val KEY_LAST_LIMIT_CHECK_TIME = "last_limit_check_time"

    private fun prefs(): SharedPreferences? =
        EvroVioProvider.getContext()?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun isPeriodicCheckEnabled(): Boolean = prefs()?.getBoolean(KEY_ENABLED, false) ?: false

    @JvmStatic
    fun setPeriodicCheckEnabled(enabled: Boolean) {
        prefs()?.edit()?.putBoolean(KEY_ENABLED, enabled)?.apply()
    }

    /** The period of the check in days; 3 until set. */
    @JvmStatic
    fun getPeriodicCheckDays(): Int =
        prefs()?.getInt(KEY_DAYS, AccountPrivacy.DEFAULT_CHECK_PERIOD_VALUE)
            ?: AccountPrivacy.DEFAULT_CHECK_PERIOD_VALUE

    @JvmStatic
    fun setPeriodicCheckDays(days: Int) {
        prefs()?.edit()?.putInt(KEY_DAYS, days)?.apply()
    }

    @JvmStatic
    fun getScanLimit(): Int = prefs()?.getInt(KEY_SCAN_LIMIT, 0) ?: 0

    @JvmStatic
    fun setScanLimit(limit: Int) {
        prefs()?.edit()?.putInt(KEY_SCAN_LIMIT, limit)?.apply()
    }

    @JvmStatic
    fun getInventoryLimit(): Int = prefs()?.getInt(KEY_INVENTORY_LIMIT, 0) ?: 0

    @JvmStatic
    fun setInventoryLimit(limit: Int) {
        prefs()?.edit()?.putInt(KEY_INVENTORY_LIMIT, limit)?.apply()
    }

    /** The last stored account list as JSON; empty when none was stored. */
    @JvmStatic
    fun getAccountsJson(): String = prefs()?.getString(KEY_ACCOUNTS_JSON, "") ?: ""

    @JvmStatic
    fun setAccountsJson(json: String) {
        prefs()?.edit()?.putString(KEY_ACCOUNTS_JSON, json)?.apply()
    }

    /** Milliseconds of the last completed check; 0 when none ran. */
    @JvmStatic
    fun getLastCheckTime(): Long = prefs()?.getLong(KEY_LAST_CHECK_TIME, 0L) ?: 0L

    @JvmStatic
    fun setLastCheckTime(time: DateTime) {
        prefs()?.edit()?.putLong(KEY_LAST_CHECK_TIME, time.millis)?.apply()
    }

    @JvmStatic
    fun setLastLimitCheckTime(time: DateTime) {
        prefs()?.edit()?.putLong(KEY_LAST_LIMIT_CHECK_TIME, time.millis)?.apply()
    }
}
