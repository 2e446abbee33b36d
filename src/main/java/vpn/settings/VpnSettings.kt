/*
 * Keeps VPN state, timestamps, counters, provider choices and OAuth credentials in one private
 * SharedPreferences file so they survive process restarts. Most simple values go through
 * PreferenceDelegate, which picks the typed getter or setter from each default value's runtime
 * type. Nullable and enum-like values have hand-written accessors: a missing or unknown name reads
 * back as null, and null removes the key. initialize must run before any property is touched,
 * because every accessor reads the lateinit preferences field. Time checks compare stored epoch
 * millis against the current clock to decide whether ads, migration or tokens are due or expired.
 */
package vpn.settings

import android.content.Context
import android.content.SharedPreferences
import logging.AppLogger
import app.state.AttemptTracker
import app.state.AvailableTraffic
import com.lantavia.epaassdk.core.EvroVioConfig
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.vpn.VpnProvider
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils

/**
 * These strings are the keys in the stored file, so renaming one makes existing installs fall back
 * to the default for that setting.
 */
private const val PREF_LAST_TUNNEL_STATE = "PREF_LAST_TUNNEL_STATE"
private const val PREF_LAST_GATEWAY = "PREF_LAST_GATEWAY"
private const val PREF_LAST_NET_MASK = "PREF_LAST_NET_MASK"
private const val PREF_LAST_INSECURE_SSID = "PREF_LAST_INSECURE_SSID"
private const val PREF_DEVICE_ID_REPORTED_TO_CONNECT = "PREF_DEVICE_ID_REPORTED_TO_CONNECT"
private const val PREF_CURRENT_TRAFFIC_CONSUMED = "PREF_CURRENT_TRAFFIC_CONSUMED"
private const val LAST_METADATA_BLOCKING = "LAST_METADATA_BLOCKING"
private const val CURRENT_AD_SETTING = "CURRENT_AD_SETTING"
private const val LAST_TIMESTAMP_MIGRATION = "LAST_TIMESTAMP_MIGRATION"
private const val LAST_TIMESTAMP_UPDATE_ADS = "LAST_TIMESTAMP_UPDATE_ADS"
private const val LAST_UPDATE_SERVERS = "LAST_UPDATE_SERVERS"
private const val TEMP_ALLOW_RESTRICTED_LOCALE = "TEMP_ALLOW_RESTRICTED_LOCALE"
private const val CACHED_ADS_COUNTER = "CACHED_ADS_COUNTER"
private const val CACHED_TRACKERS_COUNTER = "CACHED_TRACKERS_COUNTER"
private const val HEALTH_CHECK_COUNTER = "HEALTH_CHECK_COUNTER"
private const val IGNORE_CONNECT_MIGRATION = "IGNORE_CONNECT_MIGRATION"
private const val WAS_MIGRATED = "WAS_MIGRATED"
private const val MIGRATION_RESPONSE = "MIGRATION_RESPONSE"
private const val PREPARE_CONTEXT = "PREPARE_CONTEXT"
private const val MIGRATION_REQUIRED2 = "MIGRATION_REQUIRED2"
private const val ALLOWED_RESTRICTED_COUNTRIES = "ALLOWED_RESTRICTED_COUNTRIES"
private const val PREF_VPN_PROVIDER = "PREF_VPN_PROVIDER"
private const val PREV_PROVIDER = "PREV_PROVIDER"
private const val PREF_LAST_TRAFFIC_LIMIT = "PREF_LAST_TRAFFIC_LIMIT"
private const val PREF_OAUTH_TOKEN = "PREF_OAUTH_TOKEN"
private const val PREF_OAUTH_REFRESH_TOKEN = "PREF_OAUTH_REFRESH_TOKEN"
private const val PREF_OAUTH_TIMESTAMP_ADDED = "PREF_OAUTH_TIMESTAMP_ADDED"
private const val PREF_LAST_UPDATED_TRAFFIC_TIMESTAMP = "PREF_LAST_UPDATED_TRAFFIC_TIMESTAMP"
/**
 * Counted in days, because isWithinDuration converts it with TimeUnit.DAYS, so tokens are valid
 * for 30 days after being stored.
 */
private const val CACHED_TOKENS_DURATION = 30L

object VpnSettings {

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Equals 43,200,000 ms.
     */
    val twelveHoursMillis = TimeUnit.HOURS.toMillis(12)
    var lastTunnelStateConnected by PreferenceDelegate(PREF_LAST_TUNNEL_STATE, false)
    var lastGateway by PreferenceDelegate(PREF_LAST_GATEWAY, "")
    /**
     * The default is an Int, so the delegate reads and writes this key with getInt and putInt
     * rather than as a Long.
     */
    var lastNetMask by PreferenceDelegate(PREF_LAST_NET_MASK, 0)
    var lastSSID by PreferenceDelegate(PREF_LAST_INSECURE_SSID, "")
    var deviceIdReportedToConnect by PreferenceDelegate(PREF_DEVICE_ID_REPORTED_TO_CONNECT, false)
    var currentTrafficConsumed by PreferenceDelegate(PREF_CURRENT_TRAFFIC_CONSUMED, 0L)
    var lastReportedBlockerMetadata by PreferenceDelegate(LAST_METADATA_BLOCKING, 0)
    var currentAdSetting by PreferenceDelegate(CURRENT_AD_SETTING, false)
    private var lastMigrationCheck by PreferenceDelegate(LAST_TIMESTAMP_MIGRATION, 0L)
    private var lastUpdateAds by PreferenceDelegate(LAST_TIMESTAMP_UPDATE_ADS, 0L)
    var lastUpdateServers by PreferenceDelegate(LAST_UPDATE_SERVERS, 0L)
    var temporaryAllowRestrictedLocale by PreferenceDelegate(TEMP_ALLOW_RESTRICTED_LOCALE, false)

    /**
     * -1 is both the default and the value resetState writes back.
     */
    private var lastAds by PreferenceDelegate(CACHED_ADS_COUNTER, -1L)
    private var lastTrackers by PreferenceDelegate(CACHED_TRACKERS_COUNTER, -1L)
    var healthCheckCounter by PreferenceDelegate(HEALTH_CHECK_COUNTER, 0L)

    var ignoreConnectMigration by PreferenceDelegate(IGNORE_CONNECT_MIGRATION, false)
    /**
     * Defaults to true, so a fresh install reads as already migrated until something stores false.
     */
    var wasMigrated by PreferenceDelegate(WAS_MIGRATED, true)
    private var migrationResponse by PreferenceDelegate(MIGRATION_RESPONSE, "")
    var prepareContext by PreferenceDelegate(PREPARE_CONTEXT, true)

    /**
     * The first value is whether the minimum interval since markAdsUpdated has passed, and the
     * second is how far past it the clock is, negative while still waiting. For example,
     * lastUpdateAds 1000 with a 500 ms interval gives delta 1500, and at time 2000 the result is
     * (true, 500). DateTime.now() is read twice, so the two values can differ by a few ms.
     */
    fun getAdsUpdateStatus(): Pair<Boolean, Long> {
        val config = EvroVioProvider.getConfig()?.vpnConfig?.defaultUpdateInterval
            ?: EvroVioConfig.AdsAndTrackersIntervals()
        val delta = lastUpdateAds + config.minimumRequestIntervalMillis
        return Pair(DateTime.now().millis > delta, DateTime.now().millis - delta)
    }

    var migrationRequired: VpnProvider?
        get() = try {
            // A missing key yields "", for which valueOf throws, so both an absent value and an
            // unrecognised name read back as null.
            sharedPreferences.getString(MIGRATION_REQUIRED2, "").let { VpnProvider.valueOf(it.orEmpty()) }
        } catch (e: Exception) {
            null
        }
        set(value) {
            (
                if (value == null) sharedPreferences.edit().remove(MIGRATION_REQUIRED2)
                else sharedPreferences.edit().putString(MIGRATION_REQUIRED2, value.name)
            ).apply()
        }

    var allowedRestrictedCountries: Set<String>
        get() = sharedPreferences.getStringSet(ALLOWED_RESTRICTED_COUNTRIES, emptySet())?.toSet() ?: emptySet()
        set(value) {
            sharedPreferences.edit().putStringSet(ALLOWED_RESTRICTED_COUNTRIES, value).apply()
        }

    var vpnProvider: VpnProvider?
        get() = try {
            sharedPreferences.getString(PREF_VPN_PROVIDER, "").let { VpnProvider.valueOf(it.orEmpty()) }
        } catch (e: Exception) {
            null
        }
        set(value) {
            (
                if (value == null) sharedPreferences.edit().remove(PREF_VPN_PROVIDER)
                else sharedPreferences.edit().putString(PREF_VPN_PROVIDER, value.name)
            ).apply()
        }

    var previousVpnProvider: VpnProvider?
        get() = try {
            sharedPreferences.getString(PREV_PROVIDER, "").let { VpnProvider.valueOf(it.orEmpty()) }
        } catch (e: Exception) {
            null
        }
        set(value) {
            (
                if (value == null) sharedPreferences.edit().remove(PREV_PROVIDER)
                else sharedPreferences.edit().putString(PREV_PROVIDER, value.name)
            ).apply()
        }

    /**
     * A stored 0 or a missing key reads as null.
     */
    var lastTrafficLimit
        get() = sharedPreferences.getLong(PREF_LAST_TRAFFIC_LIMIT, 0).takeIf { it != 0L }
        set(value) {
            sharedPreferences.edit().run {
                // The `?: return` exits before apply, so assigning null leaves the previously
                // stored limit unchanged instead of clearing it.
                putLong(PREF_LAST_TRAFFIC_LIMIT, value ?: return).apply()
            }
        }

    @Suppress("MagicNumber")
    fun initialize(context: Context) {
        // Every delegate and accessor depends on this field; touching any of them before this call
        // throws UninitializedPropertyAccessException.
        sharedPreferences = context.getSharedPreferences("evrovio_vpn_settings", Context.MODE_PRIVATE)
    }

    /**
     * True only when some blocker metadata has been reported (non-zero) and the ad setting is on.
     */
    val isBlockingConfigured get() = lastReportedBlockerMetadata != 0 && currentAdSetting

    /** The token the VPN account exchanges for new OAuth tokens: the stored refresh token. */
    fun getLoginToken(): String? = oAuthRefreshToken

    var adsAndTrackersCounters: Pair<Long, Long>
        get() = Pair(lastAds, lastTrackers)
        set(value) {
            // Written as two separate delegate writes, each with its own apply.
            lastAds = value.first
            lastTrackers = value.second
        }

    /**
     * Stored type follows the default's runtime type, not T, so a default of 0 stores an Int and
     * 0L stores a Long.
     */
    class PreferenceDelegate<T>(
        private val preferenceKey: String,
        private val defaultValue: T,
    ) : ReadWriteProperty<VpnSettings, T> {

        // Unsupported types yield the exception object itself instead of throwing.
        @Suppress("UNCHECKED_CAST", "ThrowsCount")
        override fun getValue(thisRef: VpnSettings, property: KProperty<*>): T = when (defaultValue) {
            is Long -> sharedPreferences.getLong(preferenceKey, defaultValue)
            is Int -> sharedPreferences.getInt(preferenceKey, defaultValue)
            is Boolean -> sharedPreferences.getBoolean(preferenceKey, defaultValue)
            is Float -> sharedPreferences.getFloat(preferenceKey, defaultValue)
            is String -> sharedPreferences.getString(preferenceKey, defaultValue)
            else -> Exception("Wrong cast for $preferenceKey")
        } as T

        /**
         * Values of an unsupported default type throw here on write, whereas the getter does not
         * throw.
         */
        @Suppress("UNCHECKED_CAST", "ThrowsCount")
        override fun setValue(thisRef: VpnSettings, property: KProperty<*>, value: T) {
            when (defaultValue) {
                is Long -> sharedPreferences.edit().putLong(preferenceKey, value as Long)
                is Int -> sharedPreferences.edit().putInt(preferenceKey, value as Int)
                is Boolean -> sharedPreferences.edit().putBoolean(preferenceKey, value as Boolean)
                is Float -> sharedPreferences.edit().putFloat(preferenceKey, value as Float)
                is String -> sharedPreferences.edit().putString(preferenceKey, value as String)
                else -> throw Exception("Wrong cast for $preferenceKey")
            }.apply()
        }
    }

    /**
     * Restores the counters to their -1 default, then resets the attempt tracker, forces the
     * traffic reset and empties the allowed restricted countries set.
     */
    fun resetState() {
        lastAds = -1
        lastTrackers = -1
        AttemptTracker.reset()
        AvailableTraffic.resetIfExpired(true)
        resetAllowedRestrictedCountries()
    }

    fun markMigrationChecked() {
        lastMigrationCheck = DateTime.now().millis
    }

    fun markAdsUpdated() {
        lastUpdateAds = DateTime.now().millis
    }

    /**
     * Reads return the token only while its added timestamp is under CACHED_TOKENS_DURATION days
     * old. Once it is older, the read deletes the token and timestamp and returns null.
     */
    var oAuthToken: String?
        get() {
            return if (isWithinDuration(
                    sharedPreferences.getLong(PREF_OAUTH_TIMESTAMP_ADDED, 0),
                    CACHED_TOKENS_DURATION,
                )
            ) {
                sharedPreferences.getString(PREF_OAUTH_TOKEN, null)
            } else {
                clearOAuthCredentials()
                null
            }
        }
        set(value) {
            if (value == null) {
                clearOAuthCredentials()
            } else {
                sharedPreferences.edit().putString(PREF_OAUTH_TOKEN, value).apply()
                // Setting a token restarts the validity window; the timestamp is shared with
                // oAuthRefreshToken, which has no timestamp of its own.
                sharedPreferences.edit().putLong(PREF_OAUTH_TIMESTAMP_ADDED, DateTimeUtils.currentTimeMillis()).apply()
            }
        }

    var oAuthRefreshToken: String?
        get() {
            // After clearOAuthCredentials the timestamp reads as 0, so now minus 0 exceeds 30 days
            // and this returns null until oAuthToken is set again, even though the refresh key
            // itself is not removed.
            return if (isWithinDuration(
                    sharedPreferences.getLong(PREF_OAUTH_TIMESTAMP_ADDED, 0),
                    CACHED_TOKENS_DURATION,
                )
            ) {
                sharedPreferences.getString(PREF_OAUTH_REFRESH_TOKEN, null)
            } else {
                clearOAuthCredentials()
                null
            }
        }
        set(value) {
            (
                if (value == null) sharedPreferences.edit().remove(PREF_OAUTH_REFRESH_TOKEN)
                else sharedPreferences.edit().putString(PREF_OAUTH_REFRESH_TOKEN, value)
            ).apply()
        }

    private fun resetAllowedRestrictedCountries() {
        allowedRestrictedCountries = emptySet()
    }

    /**
     * Example: a timestamp stored 10 days ago gives 10 days of elapsed millis, which is under 30
     * days, so the result is true. A timestamp of 0 always gives false.
     */
    private fun isWithinDuration(
        addedTimestamp: Long,
        duration: Long,
    ) = DateTimeUtils.currentTimeMillis() - addedTimestamp < TimeUnit.DAYS.toMillis(duration)

    private fun clearOAuthCredentials() {
        sharedPreferences.edit().remove(PREF_OAUTH_TOKEN).apply()
        sharedPreferences.edit().remove(PREF_OAUTH_TIMESTAMP_ADDED).apply()
    }

    /**
     * A missing key reads as 0, which is in the past and is returned as-is.
     */
    var lastUpdatedTrafficTimestamp: Long
        get() {
            var timestamp = sharedPreferences.getLong(PREF_LAST_UPDATED_TRAFFIC_TIMESTAMP, 0)
            val current = DateTime.now().millis
            // A stored timestamp that is not in the past is reset to the current time.
            if (current <= timestamp) {
                timestamp = current
                // Assigning through the property setter persists the clamped value, so later reads
                // agree with this one.
                lastUpdatedTrafficTimestamp = timestamp
            }
            return timestamp
        }
        set(value) {
            sharedPreferences.edit().putLong(PREF_LAST_UPDATED_TRAFFIC_TIMESTAMP, value).apply()
        }

    val isMigrationDue: Boolean
        get() {
            // After attempts are exhausted the retry spacing shortens to 1 hour, or 1 minute with
            // debug logging on. Otherwise the configured migration interval applies, falling back
            // to 24 hours, or 5 minutes with debug logging on.
            val requestIntervalMillis =
                if (AttemptTracker.isExhausted()) {
                    if (AppLogger.isDebugEnabled()) TimeUnit.MINUTES.toMillis(1) else TimeUnit.HOURS.toMillis(
                        1,
                    )
                } else {
                    EvroVioProvider.getConfig()?.vpnConfig?.let { vpnConfig ->
                        vpnConfig.migrationIntervalMillis
                    } ?: if (AppLogger.isDebugEnabled()) TimeUnit.MINUTES.toMillis(5) else TimeUnit.HOURS.toMillis(
                        24,
                    )
                }
            // With lastMigrationCheck at its default 0, any current time exceeds the interval, so
            // the first check is due until markMigrationChecked stores the current time.
            return DateTime.now().millis > lastMigrationCheck + requestIntervalMillis
        }

    val migrationResponseProvider: VpnProvider?
        get() = try {
            // The default "" makes valueOf throw, so a missing response reads as null.
            VpnProvider.valueOf(migrationResponse)
        } catch (e: Exception) {
            null
        }

    /**
     * Declared inside the object, so callers need VpnSettings as a receiver in scope to use it.
     * The when has no else branch, so a new VpnProvider value needs its own branch here.
     */
    val VpnProvider.toProviderCode
        get() = when (this) {
            VpnProvider.Wl -> "VELVIVIA"
            VpnProvider.Pango -> "AURA"
        }
}
