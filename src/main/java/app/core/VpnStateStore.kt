package app.core

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Whether web protection's local VPN is on, kept in preferences so that it survives a restart
 * (AutoStarter reads it after boot), and published as LiveData for observers.
 */
class VpnStateStore private constructor(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val vpnEnabledLiveData = MutableLiveData(prefs.getBoolean(KEY_VPN_ENABLED, false))

    val isEnabled: Boolean
        get() = isVpnEnabled()

    fun isVpnEnabled(): Boolean = prefs.getBoolean(KEY_VPN_ENABLED, false)

    fun setVpnEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VPN_ENABLED, enabled).apply()
        // Called from the service's worker threads as well as the main thread.
        vpnEnabledLiveData.postValue(enabled)
    }

    fun getVpnEnabledLiveData(): LiveData<Boolean> = vpnEnabledLiveData

    /** The strong-DNS state DnsHolder resolved from the last config. */
    var dnsState: Int
        get() = prefs.getInt(KEY_DNS_STATE, 0)
        set(value) = prefs.edit().putInt(KEY_DNS_STATE, value).apply()

    /** The last strong-DNS config (JSON), or null before the first update. */
    var dnsConfig: String?
        get() = prefs.getString(KEY_DNS_CONFIG, null)
        set(value) = prefs.edit().putString(KEY_DNS_CONFIG, value).apply()

    /** When the strong-DNS config was last applied (milliseconds). */
    var lastUpdate: Long
        get() = prefs.getLong(KEY_LAST_UPDATE, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_UPDATE, value).apply()

    companion object {
        private const val PREFS_NAME = "ids_vpn_state"
        private const val KEY_VPN_ENABLED = "vpn_enabled"
        private const val KEY_DNS_STATE = "dns_state"
        private const val KEY_DNS_CONFIG = "dns_config"
        private const val KEY_LAST_UPDATE = "dns_last_update"

        @Volatile
        private var instance: VpnStateStore? = null

        @JvmStatic
        fun getInstance(context: Context): VpnStateStore =
            instance ?: synchronized(this) { instance ?: VpnStateStore(context).also { instance = it } }
    }
}
