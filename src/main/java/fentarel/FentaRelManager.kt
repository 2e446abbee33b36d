/*
 * Receives web-protection commands through a dispatcher listener and turns each into calls on the
 * firewall manager, answering through each command's callback. The listener lazily initializes the
 * firewall and whitelist database on first use, then routes typed commands through dispatchCommand
 * to one handler each; storage and stats handlers run on an IO coroutine and call back on the main
 * thread. Shared mutable state is kept in the singleton: whether initialization finished, whether
 * the current session is a feature (parental) request, and the handler and runnable of a pending
 * pause-resume. registerCommandsListener must be called before any listener method can run.
 */
package fentarel

import android.app.Activity
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.Observer

import com.lantavia.epaassdk.cloudcomm.StatsApi
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.EvroVioSettings
import com.lantavia.epaassdk.core.FentaRelError
import com.lantavia.epaassdk.pcaas.PCAAS
import com.lantavia.epaassdk.wp.IOpenCloseTrafficObserver
import com.lantavia.epaassdk.wp.ITrafficObserver
import com.lantavia.epaassdk.wp.PauseStatus
import com.lantavia.epaassdk.wp.WEB_PROTECTION
import com.lantavia.epaassdk.wp.WPCommandsDispatcher
import com.lantavia.ids.FirewallManager
import com.lantavia.ids.db.WhitelistDb
import com.lantavia.ids.service.VpnController

import logging.AppLogger

import app.core.DnsQueryNotifier
import app.core.VpnStateStore
import app.dns.DnsQueryData
import app.dns.DomainsWhitelistSettings
import app.events.EventBridge

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Singleton object to handle all WEB_PROTECTION commands
 */
object FentaRelManager : FentaRelHandler {

    /**
     * Set to true only at the end of initFentaRel, after both initializers return; if a context is
     * missing or an initializer throws, it stays false and the next command retries
     * initialization.
     */
    private var fentaRelInitialized = false
    /**
     * Chooses the shape of domain-blocked events: true sends the PCAAS event with categories,
     * reason and extra data, false sends the two-field web-protection event.
     */
    private var featureRequest = false
    /**
     * Holds the handler and runnable of the one outstanding pause-resume, so a later pause, stop
     * or cleanup can cancel it before it fires.
     */
    private var pauseHandler: Handler? = null
    private var resumeJob: Runnable? = null

    private fun cancelPendingResume() {
        // With nothing pending both fields are already null and the call has no effect; otherwise
        // the posted resume is removed so it never calls back.
        resumeJob?.let { pauseHandler?.removeCallbacks(it) }
        resumeJob = null
        pauseHandler = null
    }

    /**
     * Resolved once on first read and cached by lazy, so every later call uses that same instance.
     */
    val commandsHandler by lazy {
        FirewallManager.getInstance()
    }

    private fun startVpnPermissionRequest(activity: Activity) {
        EvroVioProvider.context?.let { context ->
            VpnService.prepare(context)?.let {
                // VpnService.prepare returns an intent only when the user has not yet granted VPN
                // consent; with no context or consent already given, no activity is launched. The
                // answer arrives in the activity's result callback under request code 300.
                activity.startActivityForResult(it, 300)
            }
        }
    }

    /**
     * Returns false when no context is available, so a missing context reads the same as a missing
     * permission.
     */
    private fun isVpnPermissionGranted(): Boolean {
        EvroVioProvider.context?.let { context ->
            return VpnService.prepare(context) == null
        }
        return false
    }

    private val commandsListener = object : WPCommandsDispatcher.WPCommandsListener {

        override fun setEnableState(isEnabled: Boolean) {
            // Updating EvroVioSettings state
            AppLogger.log("LOG_GEO", "LOG_GEO setEnableState=$isEnabled & lastState=${EvroVioSettings.fentaRelState}")
            // The new state is stored before acting on it, so a failure in the steps below still
            // leaves the setting updated.
            EvroVioSettings.fentaRelState = isEnabled
            if (isEnabled) {
                if (!fentaRelInitialized) {
                    initFentaRel()
                }
                registerEvents()
                // Runs on every enable, not only the first, so a tunnel that was enabled before is
                // restarted after each enable call.
                autoStartTunnelIfNecessary()
            } else {
                // Disabling before initialization does nothing beyond storing the state, since
                // there is no firewall to restart or disable.
                if (FirewallManager.isInitialized()) {
                    commandsHandler.restartService()
                    commandsHandler.disableFirewall()
                    unregisterEvents()
                }
            }
        }

        override fun sendCommand(cmd: WEB_PROTECTION<*>) {
            // Any command triggers initialization and event registration the first time, so
            // callers need not enable the feature before sending commands.
            if (!fentaRelInitialized) {
                initFentaRel()
                registerEvents()
            }
            dispatchCommand(cmd)
        }

        override fun setTrafficObserverState(
            enable: Boolean,
            featureRequest: Boolean,
            productId: String?,
            whitelistId: String?,
            metadata: String?,
            observer: ITrafficObserver?,
            openCloseTrafficObserver: IOpenCloseTrafficObserver?
        ) {
            // Written here and again inside configureTrafficObserver from the same argument.
            FentaRelManager.featureRequest = featureRequest
            configureTrafficObserver(
                enable,
                featureRequest,
                productId,
                whitelistId,
                metadata,
                observer,
                openCloseTrafficObserver
            )
        }

        override fun notifyTunnelChange(callback: (Boolean) -> Unit) {
            // With nothing initialized there is no tunnel to stop, so the change is reported as
            // successful without doing anything.
            if (!fentaRelInitialized) {
                callback.invoke(true)
                return
            }
            // Success from the stop handler maps to true and Error to false; the stop handler
            // itself only builds Success.
            handleStopProtection(WEB_PROTECTION.CMD_STOP_PROTECTION { response ->
                when (response) {
                    is EvroVioResponse.Success -> callback.invoke(true)

                    is EvroVioResponse.Error -> callback.invoke(false)
                }
            })
        }

        override fun clearDnsCache() {
            if (!fentaRelInitialized) {
                initFentaRel()
            }
            Log.d("WP_COMMANDS_HANDLER", "Clearing cache")
            commandsHandler.startService()
        }

        override fun dispose() {
            cleanup()
        }

    }

    fun dispatchCommand(cmd: WEB_PROTECTION<*>) {
        // Used as a statement, so a command matched by no branch is ignored and its callback never
        // runs.
        when (cmd) {
            is WEB_PROTECTION.CMD_START_PROTECTION -> handleStartProtection(cmd)
            is WEB_PROTECTION.CMD_STOP_PROTECTION -> handleStopProtection(cmd)
            is WEB_PROTECTION.CMD_PAUSE_PROTECTION -> handlePauseProtection(cmd)
            is WEB_PROTECTION.CMD_GET_STATUS -> handleGetStatus(cmd)
            is WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS -> handleAddWhitelistDomains(cmd)
            is WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS -> handleRemoveWhitelistDomains(cmd)
            is WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS -> handleGetWhitelistDomains(cmd)
            is WEB_PROTECTION.CMD_GET_THREATS -> handleGetThreats(cmd)
            is WEB_PROTECTION.CMD_GET_SCAN_REPORT -> handleGetScanReport(cmd)
            is WEB_PROTECTION.CMD_GET_TOP_CATEGORIES -> handleGetTopCategories(cmd)
            is WEB_PROTECTION.CMD_PROFILE_INSTALLED -> handleProfileInstalled(cmd)
            is WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION -> handleRequestVpnPermission(cmd)
        }
    }

    /**
     * Starts the tunneling and calls back with fail/ok
     */
    fun handleStartProtection(cmd: WEB_PROTECTION.CMD_START_PROTECTION) {
        // All start work happens inside checkStartError through prepareVpn; this method only maps
        // its outcome to a response, Success when it returns null.
        checkStartError()?.let { error ->
            val resp = EvroVioResponse.Error(EvroVioResponseError.Feature(error))
            cmd.log(resp)
            cmd.callback(resp)
        } ?: run {
            val resp = EvroVioResponse.Success(Unit)
            cmd.log(resp)
            cmd.callback(resp)
        }
    }

    fun checkStartError(): FentaRelError? {
        // An already running tunnel is reported as AlreadyStarted without calling prepareVpn
        // again.
        if (!VpnController.status.isRunning) {
            // Error codes map as 0 to success, 1 to missing VPN permission, and any other value,
            // for example 2, to Unknown.
            return when (commandsHandler.prepareVpn().errCode) {
                0 -> null
                1 -> FentaRelError.NoVpnPermission
                else -> FentaRelError.Unknown
            }
        } else {
            return FentaRelError.AlreadyStarted
        }
    }

    /**
     * Stops the tunneling and calls back with fail/ok
     */
    fun handleStopProtection(cmd: WEB_PROTECTION.CMD_STOP_PROTECTION) {
        // The pending resume is cancelled first, so a stop issued during a pause is not undone
        // when the pause timer fires.
        cancelPendingResume()
        stopTunnel()
        val resp = EvroVioResponse.Success(Unit)
        cmd.log(resp)
        cmd.callback(resp)
    }

    fun stopTunnel() {
        // Stopping, pausing and cleanup all stop the tunnel through restartService.
        commandsHandler.restartService()
    }


    fun unregisterEvents() {
        AppLogger.logDetails("Unregistering FentaRel events")
        unregisterStatusChangeEvent()
        unregisterDomainBlockedEvent()
    }

    private val domainBlockedListener = object : DnsQueryNotifier.DnsQueryObserver {
        override fun onDnsQuery(dnsQueryData: DnsQueryData) {
            // Reads featureRequest at delivery time, so a change made after registration affects
            // the next blocked domain without re-registering.
            AppLogger.logDetails("BLOCKED DOMAIN - mDomainBlockedObserver - data: $dnsQueryData -> isParental: $featureRequest")
            EventBridge.dispatchEvent(
                when (featureRequest) {
                    true -> PCAAS.EVT_DOMAIN_BLOCKED(
                        dnsQueryData.domain,
                        dnsQueryData.blockedThreats,
                        dnsQueryData.categories,
                        dnsQueryData.blockedReason,
                        dnsQueryData.extraData
                    )
                    false -> WEB_PROTECTION.EVT_DOMAIN_BLOCKED(
                        dnsQueryData.domain,
                        dnsQueryData.blockedThreats
                    )
                }
            )
        }
    }

    fun registerDomainBlockedEvent() {
        AppLogger.log("BLOCKED DOMAIN - registerOnDomainBlockedEvent")
        // The same listener object is added and removed, so removal matches the registered
        // instance.
        DnsQueryNotifier.addObserver(domainBlockedListener)
    }

    fun unregisterDomainBlockedEvent() {
        AppLogger.log("BLOCKED DOMAIN - unregisterOnDomainBlockedEvent")
        DnsQueryNotifier.removeObserver(domainBlockedListener)
    }

    /**
     * Each value emitted by the VPN-enabled live data is forwarded as a status-change event.
     */
    private val statusChangeListener = Observer<Boolean> {
        EventBridge.dispatchEvent(WEB_PROTECTION.EVT_ON_STATUS_CHANGE(it))
        AppLogger.log("FentaRel SDK", "Notify EVT_ON_STATUS_CHANGE")
    }

    fun registerStatusChangeEvent() {
        AppLogger.log("FentaRel SDK", "Register onStatusChangeEvent")
        // observeForever keeps the listener active without a lifecycle owner, so it stays until
        // unregisterStatusChangeEvent removes it.
        commandsHandler.vpnEnabledLiveData2.observeForever(statusChangeListener)
    }

    fun unregisterStatusChangeEvent() {
        // Checks isInitialized before reading commandsHandler; hasObservers is true when any
        // observer is present, not only this listener.
        if (FirewallManager.isInitialized() && commandsHandler.vpnEnabledLiveData2
                .hasObservers()
        ) {
            commandsHandler.vpnEnabledLiveData2.removeObserver(statusChangeListener)
        }
    }

    /**
     * Pauses the tunneling and issues a delayed job which will resume the tunneling when done.
     */
    fun handlePauseProtection(cmd: WEB_PROTECTION.CMD_PAUSE_PROTECTION) {
        // The callback fires twice: once now with PAUSED, and again when the timer runs with
        // RESUMED or an error.
        stopTunnel()
        val resp = EvroVioResponse.Success(PauseStatus.PAUSED)
        cmd.log(resp)
        cmd.callback(resp)
        // Cancelled after the tunnel stops, so only one resume is ever pending and a repeated
        // pause restarts the timer.
        cancelPendingResume()
        // Must be called on a thread with a Looper; Looper.myLooper returns null otherwise and the
        // !! throws before any resume is scheduled.
        val handler = Handler(Looper.myLooper()!!)
        val job = Runnable {
                val resumeResp: EvroVioResponse<PauseStatus, FentaRelError> =
                    when (commandsHandler.prepareVpn().errCode) {
                        0 -> EvroVioResponse.Success(PauseStatus.RESUMED)
                        1 -> EvroVioResponse.Error(
                            EvroVioResponseError.Feature(
                                FentaRelError.NoVpnPermission
                            )
                        )
                        else -> EvroVioResponse.Error(EvroVioResponseError.Feature(FentaRelError.Unknown))
                    }
                cmd.log(resumeResp)
                cmd.callback(resumeResp)
            }
        pauseHandler = handler
        resumeJob = job
        // The delay is whole seconds converted to milliseconds, for example 30 seconds becomes
        // 30000 ms.
        handler.postDelayed(job, TimeUnit.SECONDS.toMillis(cmd.seconds))
    }

    /**
     * Returns current tunneling status
     */
    fun handleGetStatus(cmd: WEB_PROTECTION.CMD_GET_STATUS) {
        val isRunning = isTunnelRunning()
        val resp = EvroVioResponse.Success(isRunning)
        cmd.log(resp)
        cmd.callback(resp)
    }

    fun isTunnelRunning(): Boolean {
        // Answers from commandsHandler directly, without checking VpnController status as
        // checkStartError does.
        return commandsHandler.isVpnEnabled()
    }

    /**
     * Adds whitelist domains then calls back with fail/ok
     */
    fun handleAddWhitelistDomains(cmd: WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS) {
        // A new scope is created per call and not tied to any lifecycle, so the work is never
        // cancelled; if addDomains throws, the callback is never reached.
        CoroutineScope(Dispatchers.IO).launch {
            DomainsWhitelistSettings.addDomains(cmd.domains)

            withContext(Dispatchers.Main) {
                // Success is reported unconditionally once addDomains returns.
                val result = EvroVioResponse.Success(Unit)
                cmd.log(result)
                cmd.callback(result)
            }
        }
    }

    /**
     * Removes whitelist domains then calls back with fail/ok
     */
    fun handleRemoveWhitelistDomains(cmd: WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS) {
        CoroutineScope(Dispatchers.IO).launch {
            // Like adding, this always reports Success once removeDomains returns and gives no
            // callback if it throws.
            DomainsWhitelistSettings.removeDomains(cmd.domains)

            withContext(Dispatchers.Main) {
                val result = EvroVioResponse.Success(Unit)
                cmd.log(result)
                cmd.callback(result)
            }
        }
    }

    /**
     * Returns a list of whitelisted domains
     */
    fun handleGetWhitelistDomains(cmd: WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS) {
        CoroutineScope(Dispatchers.IO).launch {
            // The list is read on the IO dispatcher and handed to the callback on the main thread.
            val domains = DomainsWhitelistSettings.getWhitelistedDomains()

            withContext(Dispatchers.Main) {
                val result = EvroVioResponse.Success(domains)
                cmd.log(result)
                cmd.callback(result)
            }
        }
    }

    /**
     * Configure the traffic observer
     */
    override fun configureTrafficObserver(
        enable: Boolean,
        featureRequest: Boolean,
        productId: String?,
        whitelistId: String?,
        metadata: String?,
        observer: ITrafficObserver?,
        openCloseTrafficObserver: IOpenCloseTrafficObserver?
    ) {

        AppLogger.log("enableTrafficObserver")
        // Initialization is tried before any firewall call below.
        if (!fentaRelInitialized) {
            AppLogger.log("enableTrafficObserver !isWPInitialized -> start initFentaRel")
            initFentaRel()
        }

        this.featureRequest = featureRequest

        if (enable) {
            // Enabling applies nothing unless both productId and metadata are non-null;
            // whitelistId, observer and the open-close observer are each applied only when given.
            if (productId != null && metadata != null) {
                AppLogger.log("setProductId $productId")
                commandsHandler.updateProductId(productId)

                AppLogger.log("setFeatureRequest $featureRequest")
                commandsHandler.setFeatureRequested(featureRequest)

                AppLogger.log("setMetaData $metadata")
                commandsHandler.setMetaData(metadata)

                whitelistId?.let {
                    commandsHandler.updateWhitelistId(it)
                }

                observer?.let {
                    commandsHandler.enableFirewall(it)
                }

                openCloseTrafficObserver?.let {
                    commandsHandler.enableOpenCloseTrafficObserver(it)
                }
            }
        } else {
            AppLogger.log("setFeatureRequest $featureRequest")
            // Disabling always clears the requested feature and metadata, whatever featureRequest
            // was passed, while the manager's own featureRequest still takes the argument.
            commandsHandler.setFeatureRequested(false)

            AppLogger.log("setMetaData $metadata")
            commandsHandler.setMetaData(null)

            commandsHandler.disableFirewall()
            commandsHandler.stopFirewall()
        }

    }

    /**
     * Calls back with the top categories
     */
    fun handleGetTopCategories(cmd: WEB_PROTECTION.CMD_GET_TOP_CATEGORIES) {
        CoroutineScope(Dispatchers.IO).launch {
            // Whatever StatsApi returns is forwarded unchanged, so its errors reach the caller as
            // they are.
            val result = StatsApi.getTopCategories(cmd.count, cmd.date)

            withContext(Dispatchers.Main) {
                cmd.log(result)
                cmd.callback(result)
            }
        }
    }

    /**
     * Calls back with the threats for the given interval
     */
    fun handleGetThreats(cmd: WEB_PROTECTION.CMD_GET_THREATS) {
        CoroutineScope(Dispatchers.IO).launch {
            // Count and both dates are passed through without checks; the result is forwarded
            // unchanged on the main thread.
            val result = StatsApi.getThreats(cmd.count, cmd.fromDate, cmd.toDate)

            withContext(Dispatchers.Main) {
                cmd.log(result)
                cmd.callback(result)
            }
        }
    }

    /**
     * Calls back with the scan report for the given interval
     */
    fun handleGetScanReport(cmd: WEB_PROTECTION.CMD_GET_SCAN_REPORT) {
        CoroutineScope(Dispatchers.IO).launch {
            // Unlike the threats query, the scan report takes only the date range.
            val result = StatsApi.getScanReport(cmd.fromDate, cmd.toDate)

            withContext(Dispatchers.Main) {
                cmd.log(result)
                cmd.callback(result)
            }
        }
    }

    fun handleProfileInstalled(cmd: WEB_PROTECTION.CMD_PROFILE_INSTALLED) {
        // Always Success; the payload is true only when a context exists and VPN consent is
        // already granted.
        val resp = EvroVioResponse.Success(isVpnPermissionGranted())
        cmd.log(resp)
        cmd.callback(resp)
    }

    fun handleRequestVpnPermission(cmd: WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION) {
        val error =
            EvroVioResponse.Error(EvroVioResponseError.Feature(FentaRelError.AlreadyInstalled))
        // An existing grant is reported as AlreadyInstalled so the consent dialog is not shown
        // again.
        if (isVpnPermissionGranted()) {
            cmd.log(error)
            cmd.callback(error)
            return
        }
        // Success means only that the request was started; it is sent before the user answers the
        // dialog.
        val resp = EvroVioResponse.Success(Unit)
        startVpnPermissionRequest(cmd.activity)
        cmd.log(resp)
        cmd.callback(resp)
    }

    fun registerCommandsListener() {
        // Entry point that makes the listener above reachable; until it runs, no command reaches
        // this manager.
        WPCommandsDispatcher.registerCommandsListener(commandsListener)
    }

    fun registerEvents() {
        AppLogger.logDetails("Registering FentaRel events")
        registerStatusChangeEvent()
        registerDomainBlockedEvent()
    }

    fun autoStartTunnelIfNecessary() {
        EvroVioProvider.context?.let { ctx ->
            AppLogger.log("LOG_GEO", "LOG_GEO enter autoStartWPTunnelIfNecessary with lastState=${VpnStateStore.getInstance(ctx).isEnabled}")
            // Send start command to WP in case the service was enabled
            if (VpnStateStore.getInstance(ctx).isEnabled) {
                // The outcome is only logged; a failed auto-start is not retried or reported to
                // any caller.
                dispatchCommand(WEB_PROTECTION.CMD_START_PROTECTION { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            AppLogger.logDetails("[autoStartWPTunnelIfNecessary] LOG_GEO: SUCCESS: ${response.response}")
                        }
                        is EvroVioResponse.Error -> {
                            AppLogger.logDetails("[autoStartWPTunnelIfNecessary] LOG_GEO: ERROR: ${response.error}")
                        }
                    }
                })
            }
        }
    }

    fun initFentaRel() {

        // Without a context, nothing is initialized and fentaRelInitialized stays false, so
        // later calls will try again.
        EvroVioProvider.context?.let { ctx ->

            val cryptCbdId = EvroVioProvider.getNimbusClientId() ?: ""

            val whiteListId =
                EvroVioProvider.getConfig()?.fentaRel?.whitelistId ?: ""

            // A missing client id or whitelist id is passed on as an empty string rather than
            // blocking initialization.
            FirewallManager.initializeWithIds(
                ctx,
                emptySet(),
                cryptCbdId,
                whiteListId,
                EvroVioProvider.getConfig()?.crashReporter
            )

            // Initialized after the firewall, and both before the flag is set, so dispatch never
            // sees a true flag with an uninitialized database.
            WhitelistDb.initialize(ctx)

            fentaRelInitialized = true
        }
    }

    /**
     * Only runs if initFentaRel completed, so the firewall calls below have a FirewallManager
     * to act on. The whitelist events are dropped on a background coroutine that is not awaited,
     * so the tunnel may already be stopped before the drop finishes.
     */
    fun cleanup() {
        if (fentaRelInitialized) {
            GlobalScope.launch(Dispatchers.IO) {
                WhitelistDb.getInstance().whitelistDao().dropEvents()
            }
            // The single argument takes the disable branch, clearing metadata and stopping the
            // firewall before events are unregistered.
            configureTrafficObserver(false)
            // Cancelled before the tunnel stops so a paused session does not resume after cleanup.
            cancelPendingResume()
            unregisterEvents()
            stopTunnel()
        }
    }
}
