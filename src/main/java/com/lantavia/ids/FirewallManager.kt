package com.lantavia.ids

import logging.AppLogger
import app.core.IdsResult
import app.core.StringRes
import app.core.VpnStateStore
import dns.DnsHolder
import proxy.ProxyConfig
import contextholder.ContextHolder
import app.dns.DnsQueryData
import crash.CrashReporter
import com.lantavia.ids.service.VpnController
import com.lantavia.epaassdk.wp.IOpenCloseTrafficObserver
import com.lantavia.epaassdk.wp.ITrafficObserver
import android.content.Context
import android.net.VpnService
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Class for managing Firewall service.
 *
 * Observe the VPN state through [vpnEnabledLiveData2].
 */
class FirewallManager private constructor(val context: Context) {
    private lateinit var mProductId: String
    private var metaData: String? = null
    private var featureRequested: Boolean = false

    val repository: DnsHolder = DnsHolder(context)
    private val connectionHelper: ContextHolder = ContextHolder(context)
    private val currentUrl: MutableLiveData<String> = MutableLiveData(DnsHolder.host)
    private val vpnStatus: MutableLiveData<DnsQueryData> = MutableLiveData()
    private val whitelistedApps: HashSet<String> = HashSet()
    private var whitelistId = ""

    /**
     * A non-empty whitelist id takes priority over the product id. If neither was set, reading
     * mProductId throws because it is lateinit.
     */
    private fun resolveProductId(): String {
        return if (whitelistId.isEmpty()) mProductId else whitelistId
    }

    /**
     * Setters write through sInstance, not this, then refresh the controller so it picks up the
     * new value.
     */
    fun updateProductId(productId: String) {
        sInstance.mProductId = productId
        VpnController.refresh()
    }

    fun updateWhitelistId(whitelistId: String) {
        sInstance.whitelistId = whitelistId
        VpnController.refresh()
    }

    /**
     * VpnService.prepare returns null once the user has granted VPN consent. Code 0 means the
     * service was started; code 1 carries the consent intent, which the caller must launch.
     */
    fun prepareVpn(): IdsResult {
        val intent = VpnService.prepare(context)
        // no permission request pending: start right away, otherwise return the permission intent
        return if (intent == null) {
            VpnController.start(context)
            IdsResult(0, null)
        } else {
            IdsResult(1, intent)
        }
    }

    /**
     * Only stops the controller. Starting again is left to the caller.
     */
    fun restartService() {
        VpnController.stop(context)
    }

    fun startService() {
        VpnController.clearCache2()
    }

    /**
     * Used to disable the filter service.
     */
    fun disableFirewall() {
        AppLogger.debug("call disableFirewall")
        VpnController.clearTrafficObserver()
    }


    /**
     * Used to disable the open-close filter service.
     */
    fun stopFirewall() {
        VpnController.clearOpenCloseObserver()
    }

    /**
     * Used to enable firewall.
     *
     * @param iTrafficObserver Observer for the filtered traffic.
     */
    fun enableFirewall(iTrafficObserver: ITrafficObserver) {
        AppLogger.debug("call enableFirewall")
        VpnController.setTrafficObserver(iTrafficObserver)
    }

    /**
     * Used to enable the open-close filter service.
     *
     * @param iOpenCloseTrafficObserver Observer for enforcing Open-Close rules
     */
    fun enableOpenCloseTrafficObserver(iOpenCloseTrafficObserver: IOpenCloseTrafficObserver) {
        AppLogger.debug("call enableOpenCloseTrafficObserver")
        VpnController.setOpenCloseObserver(iOpenCloseTrafficObserver)
    }

    val crashReporter: ProxyConfig?
        get() = null

    /**
     * Returns vpn enable state ([LiveData]).
     *
     * @return [LiveData]
     */
    val vpnEnabledLiveData2: LiveData<Boolean>
        get() = VpnStateStore.getInstance(context).getVpnEnabledLiveData()

    /**
     * Returns vpn enabled state.
     *
     * @return true if vpn is enabled
     */
    fun isVpnEnabled(): Boolean {
        return VpnStateStore.getInstance(context).isVpnEnabled()
    }

    /**
     * Returns the DNS servers held by the repository.
     */
    val vpnStatusLiveData: LiveData<List<DnsHolder.StrongDnsServer>>
        get() = repository.getServers()

    /**
     * Returns a snapshot, so later addAll calls in initialize do not change lists already handed
     * out.
     */
    val whitelistedAppList: List<String>
        /**
         * Returns a copy of the whitelisted package names.
         *
         * @return list of whitelisted package names
         */
        get() = whitelistedApps.toList()

    val isFeatureRequested: Boolean
        get() = featureRequested

    fun getMetaData(): String? {
        return metaData
    }

    /**
     * This is the nullable way to read the product id before it is set. getProductIdOrDefault
     * throws in that case.
     */
    fun getProductId(): String? {
        return if (::mProductId.isInitialized) mProductId else null
    }

    fun getProductIdOrDefault(): String {
        return resolveProductId()
    }

    fun setCurrentUrl(currentUrl: String) {
        this.currentUrl.postValue(currentUrl)
    }

    fun setFeatureRequested(featureRequest: Boolean) {
        sInstance.featureRequested = featureRequest
        VpnController.refresh()
    }

    fun setMetaData(metaData: String?) {
        sInstance.metaData = metaData
        VpnController.refresh()
    }

    companion object {
        private lateinit var sInstance: FirewallManager

        private var crashReporter: CrashReporter? = null

        /**
         * Used to initialize Firewall library, with the given whitelisted apps.
         * Call it before using any other Firewall methods.
         *
         * @param context
         * @param whitelistedApps
         */
        fun initialize(
            context: Context,
            whitelistedApps: Set<String>,
            crashReporter: CrashReporter?
        ) {
            // The DNS host is reset on every call, even when the instance already exists.
            DnsHolder.host = context.getString(StringRes.dns_host)

            // The instance and native library are created once. Later calls keep the first context
            // but still merge new whitelisted apps and replace the crash reporter.
            if (!::sInstance.isInitialized) {
                sInstance = FirewallManager(context)
                loadNativeLibrary()
            }

            // Whitelisted apps only accumulate; none are ever removed here.
            setCrashReporter(crashReporter)
            sInstance.whitelistedApps.addAll(whitelistedApps)
        }

        /**
         * Used to initialize Firewall library, with the given whitelisted apps, product id
         * and whitelist id.
         *
         * @param context
         * @param whitelistedApps
         */
        fun initializeWithIds(
            context: Context,
            whitelistedApps: Set<String>,
            productId: String,
            whitelistId: String,
            crashReporter: CrashReporter?
        ) {
            initialize(context, whitelistedApps, crashReporter)
            // The ids are written after initialize so that a repeated call overwrites earlier ids.
            sInstance.mProductId = productId
            sInstance.whitelistId = whitelistId
        }

        /**
         * Used to return the initialized instance of the Firewall library.
         *
         * @return
         */
        fun getInstance(): FirewallManager {
            return sInstance
        }

        /**
         * Checks if the library is initialized
         *
         * @return true if [initialize] was called, false otherwise
         */
        fun isInitialized(): Boolean {
            return ::sInstance.isInitialized
        }

        private fun loadNativeLibrary() {
            // Throws UnsatisfiedLinkError if the library is missing, which leaves sInstance set
            // even though loading failed.
            System.loadLibrary("DNSCacheLib")
            Log.v("cache", "loaded")
        }

        fun setCrashReporter(crashReporter: CrashReporter?) {
            Companion.crashReporter = crashReporter
        }
    }
}
