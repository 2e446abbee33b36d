/*
 * Routes VPN commands from the SDK's command dispatcher to one active VpnRepository, which wraps
 * either an AnchorService or a WlService engine. The registered listener calls init lazily on the
 * first command, or on enabling. init sets up analytics, starts the backend chosen by the stored
 * provider and the flavor, and registers a connectivity receiver. sendVpnCommand rejects
 * network-bound commands while paused or offline and answers settings and provider queries at
 * once. It launches everything else in a coroutine that may switch provider before handleCommand
 * picks a per-command handler. Without a repository, checkMigration fetches the account's provider
 * in migrationJob, records it in VpnSettings, starts that backend and replays the command.
 */
package vpn.commands

import analytics.AnalyticsSetup
import androidx.core.content.ContextCompat
import app.events.EventBridge
import app.log.VpnLogger
import app.state.AttemptTracker
import app.state.AvailableTraffic
import app.storage.BdUtils
import app.vpn.VpnAnalytics
import app.vpn.VpnAccountManager
import app.vpn.VpnRepository
import app.vpn.model.ConnectivityReceiver
import app.vpn.model.VpnFailure
import app.vpn.model.toErrorResponse
import com.lantavia.epaassdk.core.EvroVioConfig
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.EvroVioSettings
import com.lantavia.epaassdk.vpn.Protocol
import com.lantavia.epaassdk.vpn.SettingResource
import com.lantavia.epaassdk.vpn.SettingType
import com.lantavia.epaassdk.vpn.VPN
import com.lantavia.epaassdk.vpn.VpnCommandsDispatcher
import com.lantavia.epaassdk.vpn.VpnError
import com.lantavia.epaassdk.vpn.VpnProvider
import com.lantavia.epaassdk.vpn.VpnState
import com.lantavia.epaassdk.vpn.isConnected
import com.lantavia.epaassdk.vpn.isConnecting
import com.lantavia.epaassdk.vpn.isPaused
import com.lantavia.vpnsdk.data.source.wl.AlwaysOnService
import vpn.anchor.AnchorService
import vpn.service.WlService
import vpn.settings.MigrationFlags
import vpn.settings.VpnSettings
import android.app.Application
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.net.VpnService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

object CommandsHandler {

    /**
     * Both checks in init use substring containment, so "wlOnly" matches "wl" but not "default",
     * and only the WlService repository is started.
     */
    private const val VPN_FLAVOR = "wlOnly"
    /**
     * Passed to startActivityForResult with the system VPN consent intent; nothing in this object
     * reads the activity result back.
     */
    private const val VPN_PERMISSION_REQUEST_CODE = 300

    /**
     * Volatile because dispose reads the flag without taking the lock that sendCommand and
     * setEnableState hold while init writes it.
     */
    @Volatile
    private var isInitialized = false
    /**
     * The single active backend. It is null before init and after a migration-enabled dispose, and
     * while it is null sendVpnCommand hands commands to checkMigration.
     */
    private var vpnRepository: VpnRepository? = null
    /**
     * Holds the disconnect launched when a connect is cancelled mid-way; handleVpnConnectCommand
     * cancels it first so a late disconnect cannot hit the next tunnel.
     */
    private var connectJob: Job? = null
    /**
     * Provider lookup started by checkMigration. While it is active, sendVpnCommand answers
     * SdkNotInitialised and checkMigration will not start a second one.
     */
    private var migrationJob: Job? = null
    /**
     * Kept so registration happens at most once and unregister has the instance to remove.
     */
    private var connectivityReceiver: ConnectivityReceiver? = null

    /**
     * Entry points the SDK dispatcher calls once registerCommandsListener has run.
     */
    private val commandsListener = object : VpnCommandsDispatcher.VpnCommandsListener {
        @OptIn(DelicateCoroutinesApi::class)
        override fun dispose() {
            if (!isInitialized) {
                return
            }
            GlobalScope.launch {
                disposeVpnRepository()
                AvailableTraffic.resetIfExpired(true)
                EvroVioProvider.getContext()?.let {
                    unregisterConnectivityReceiver(it)
                }
                // The outgoing provider is remembered only when non-null, so a second dispose
                // cannot erase it. checkMigration treats a remembered Pango as forcing migration
                // to Wl.
                val provider = VpnSettings.vpnProvider
                if (provider != null) {
                    VpnSettings.previousVpnProvider = provider
                }
                VpnSettings.vpnProvider = null
                VpnSettings.migrationRequired = null
            }
        }

        // Reports the outcome of a disconnect as a Boolean: Success maps to true and Error to
        // false.
        override fun notifyTunnelChange(cmdCallback: (Boolean) -> Unit) {
            sendCommand(
                VPN.CMD_DISCONNECT {
                    when (it) {
                        is EvroVioResponse.Success -> cmdCallback(true)
                        is EvroVioResponse.Error -> cmdCallback(false)
                    }
                }
            )
        }

        override fun sendCommand(cmd: VPN<*>) {
            // The object lock keeps two first commands from both running init. It is held only
            // while sendVpnCommand runs synchronously, since the asynchronous work is launched and
            // not awaited.
            synchronized(CommandsHandler) {
                if (!isInitialized) {
                    init()
                }
                sendVpnCommand(cmd)
            }
        }

        override fun setEnableState(isEnabled: Boolean, isFull: Boolean) {
            synchronized(CommandsHandler) {
                // Only enabling triggers init; disabling an uninitialised handler just stores the
                // flag.
                if (isEnabled && !isInitialized) {
                    init()
                }
                setVpnState(isEnabled)
            }
        }
    }

    /**
     * Returns before setting isInitialized when no context is available, so the next command
     * retries init.
     */
    fun init() {
        VpnLogger.log("Vpn init")
        val context = EvroVioProvider.getContext() ?: return
        AnalyticsSetup.setup(context, EvroVioProvider.appId.toString())
        // Set before the backend starts, so a failure further on does not make later commands run
        // init again.
        isInitialized = true

        // With migration enabled, the stored provider's backend is started first. With flavor
        // "wlOnly" and a stored Pango, the anchor repository starts here, then
        // startViperRepository releases it and replaces vpnRepository, so WlService ends up
        // active.
        if (MigrationFlags.MIGRATION_ENABLED) {
            val vpnProvider = VpnSettings.vpnProvider
            changeVpnProvider(vpnProvider)
        }
        // If both checks matched, the anchor start would run last and its repository would replace
        // the viper one.
        if (VPN_FLAVOR.contains("wl")) {
            startViperRepository()
        }
        if (VPN_FLAVOR.contains("default")) {
            startAnchorRepository()
        }
        registerConnectivityReceiver(context)
    }

    /**
     * Must be called before the dispatcher can deliver anything. Initialisation itself waits for
     * the first command.
     */
    fun registerCommandsListener() {
        VpnLogger.log("Start register commands")
        VpnCommandsDispatcher.registerCommandsListener(commandsListener)
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun sendVpnCommand(cmd: VPN<*>) {
        // The label is used only in the log line below.
        val provider = when (vpnRepository?.vpnService) {
            null -> "uninitialised"
            is AnchorService -> "anchor"
            is WlService -> "viper"
            else -> "shouldNotHappen"
        }
        VpnLogger.log("Received $cmd $provider")

        // Commands that need the network fail while the VPN is paused or the device is offline
        if (cmd is VPN.CMD_CONNECT || cmd is VPN.CMD_GET_REMAINING_TRAFFIC ||
            cmd is VPN.CMD_FETCH_IP || cmd is VPN.CMD_LOCATIONS ||
            cmd is VPN.CMD_CONFIGURE || cmd is VPN.CMD_REFRESH_STATISTICS ||
            vpnRepository == null
        ) {
            // A null repository puts every command type through this check, so an offline device
            // gets InternetIssue before checkMigration runs.
            if (isPausedOrOffline()) {
                toErrorResponse(VpnFailure.InternetIssue).also {
                    cmd.log(it)
                    cmd.cmdCallback(it)
                }
                return
            }
        }

        // Captured in a local so the smart cast holds and the catch block disconnects this
        // repository even if the field changes meanwhile.
        val vpnRepo = vpnRepository
        if (vpnRepo == null) {
            checkMigration(cmd)
            return
        }

        // Local copy for the same reason: the field is reassigned by checkMigration.
        val migrationJob = migrationJob

        // No migration in progress
        if (migrationJob == null || !migrationJob.isActive) {
            // These commands are answered on the caller's thread without a coroutine. The settings
            // handlers use only VpnSettings, not the repository.
            if (cmd is VPN.CMD_PROTOCOLS) {
                val protocols = vpnRepo.vpnService.getSupportedProtocols()
                EvroVioResponse.Success(protocols).also {
                    cmd.log(it)
                    cmd.callback(it)
                }
                return
            }
            if (cmd is VPN.CMD_CURRENT_VPN_PROVIDER) {
                handleCurrentVpnProvider(cmd, vpnRepo)
                return
            }
            if (cmd is VPN.CMD_SET_SETTING) {
                handleSetSetting(cmd)
                return
            }
            if (cmd is VPN.CMD_GET_SETTING) {
                handleGetSetting(cmd)
                return
            }
            if (cmd is VPN.CMD_SET_SETTING_RESOURCE) {
                handleSetSettingResource(cmd)
                return
            }
            if (cmd is VPN.CMD_GET_SETTING_RESOURCE) {
                handleGetSettingResource(cmd)
                return
            }

            // Start with async vpn interactions
            val scope = cmd.scope ?: GlobalScope
            scope.launch {
                try {
                    if (cmd is VPN.CMD_CONNECT && vpnRepository?.vpnService is WlService) {
                        if (WlService.getKillSwitchState() == true) {
                            VpnLogger.log("Kill-Switch was on while connecting, disconnecting")
                            WlService.stopKillSwitch()
                            WlService.toggleKillSwitch()
                        }
                    }
                    var providerChanged = false
                    // Only a connect can opt out of the provider switch, through its options.
                    val ignoreMigration = cmd is VPN.CMD_CONNECT && cmd.options.ignoreMigration
                    // A switch is considered only when the flag is on, the command is one of the
                    // four in requiresMigration, and VpnSettings reports migration due.
                    if (MigrationFlags.MIGRATION_ENABLED && requiresMigration(cmd) &&
                        VpnSettings.isMigrationDue
                    ) {
                        val state = vpnRepository?.vpnService?.getVpnState()
                        // Switching happens only from IDLE. An Anchor backend always qualifies, a
                        // WlService backend only while AttemptTracker is active, and
                        // ignoreMigration vetoes both.
                        if (state == VpnState.IDLE &&
                            (vpnRepository?.vpnService is AnchorService ||
                                    vpnRepository?.vpnService is WlService && AttemptTracker.isActive()) &&
                            !ignoreMigration
                        ) {
                            val (providerInfo, _) = VpnAccountManager.getProviderInfo(VpnAnalytics.getEventSource(cmd))
                            // Example: stored Pango and the account reports Wl, so the repository
                            // is disposed, vpnProvider cleared, migrationRequired set to Wl and
                            // the command fails with MigrationRequired. Stored Wl and the account
                            // reports Pango, so the anchor backend starts and EVT_PROVIDER_CHANGED
                            // is posted.
                            if (providerInfo != null && providerInfo.provider() != VpnSettings.vpnProvider) {
                                disposeVpnRepository()
                                if (providerInfo.provider() == VpnProvider.Wl) {
                                    VpnSettings.vpnProvider = null
                                    VpnSettings.migrationRequired = VpnProvider.Wl
                                    cmd.cmdCallback(toErrorResponse(VpnFailure.MigrationRequired))
                                    return@launch
                                }
                                VpnSettings.vpnProvider = providerInfo.provider()
                                changeVpnProvider(providerInfo.provider())
                                providerChanged = true
                                EventBridge.post(VPN.EVT_PROVIDER_CHANGED())
                            }
                        }
                    }
                    // Reached with a null repository when the account's provider is neither Wl nor
                    // Pango, because changeVpnProvider then starts nothing after the dispose
                    // above.
                    if (vpnRepository == null) {
                        toErrorResponse(VpnFailure.SdkNotInitialised).also {
                            cmd.log(it)
                            cmd.cmdCallback(it)
                        }
                        return@launch
                    }
                    vpnRepository?.let {
                        // providerChanged arrives as wasMigrated, which makes the connect use
                        // cmd.options.copy(null) instead of the caller's options.
                        handleCommand(cmd, it, providerChanged)
                    }
                } catch (e: CancellationException) {
                    // A cancelled connect must not leave the tunnel half connected
                    if (cmd is VPN.CMD_CONNECT && vpnRepo.vpnState.isConnecting()) {
                        // Runs in GlobalScope because the command's own scope is being cancelled.
                        // ensureActive skips the state refresh if a newer connect has already
                        // cancelled this job.
                        connectJob = GlobalScope.launch {
                            vpnRepo.vpnService.disconnect()
                            ensureActive()
                            vpnRepo.updateVpnState()
                        }
                    }
                    // Rethrown so cancellation still propagates to the launching scope.
                    throw e
                }
            }
        } else {
            // A migration lookup is still running, so the command is rejected rather than queued.
            toErrorResponse(VpnFailure.SdkNotInitialised).also {
                cmd.log(it)
                cmd.cmdCallback(it)
            }
        }
    }

    /**
     * Only records the flag in EvroVioSettings; no connect or disconnect happens here.
     */
    fun setVpnState(isEnabled: Boolean) {
        EvroVioSettings.vpnState = isEnabled
    }

    /**
     * Registers once per handler; RECEIVER_NOT_EXPORTED stops other apps from sending broadcasts
     * to this receiver.
     */
    private fun registerConnectivityReceiver(context: Context) {
        if (connectivityReceiver == null) {
            ConnectivityReceiver().also {
                connectivityReceiver = it
                ContextCompat.registerReceiver(
                    context,
                    it,
                    IntentFilter().apply {
                        addAction("android.net.conn.CONNECTIVITY_CHANGE")
                    },
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
        }
    }

    /**
     * Android throws IllegalArgumentException when the receiver is not registered with this
     * context. It is logged and swallowed, and the field then keeps its value.
     */
    fun unregisterConnectivityReceiver(context: Context) {
        try {
            connectivityReceiver?.let {
                context.unregisterReceiver(it)
                connectivityReceiver = null
            }
        } catch (e: IllegalArgumentException) {
            VpnLogger.log("unregisterReceiver() failed with ${e.message}")
        }
    }

    /**
     * Null until a repository exists.
     */
    fun getVpnState(): VpnState? = vpnRepository?.vpnState

    /**
     * The terminate result is only logged. The repository is released and nulled only with
     * migration enabled; otherwise the terminated repository stays in vpnRepository and keeps
     * receiving commands.
     */
    suspend fun disposeVpnRepository() {
        val error = vpnRepository?.terminate()
        VpnLogger.log("Dispose from logout finished with error=$error")
        AlwaysOnService.setTrigger(null)
        if (MigrationFlags.MIGRATION_ENABLED) {
            releaseAnchorRepository()
            releaseViperRepository()
            vpnRepository = null
        }
    }

    private fun startAnchorRepository() {
        // WlService callbacks are cleared first so the engine stops pushing updates into the
        // previous repository.
        releaseViperRepository()
        // The service's error, state, traffic and domain listeners are bound to the new repository
        // before start(), and vpnRepository is assigned only after start() returns.
        VpnRepository(AnchorService(VpnSettings), VpnSettings).also { repo ->
            (repo.vpnService as? AnchorService)?.apply {
                setErrorListener(repo::onInternalError)
                setStateListener(repo::setVpnState)
                setTrafficListener(repo::onTrafficUpdate)
                setVpnCallListener(repo::onDomainScanned)
                start()
            }
            vpnRepository = repo
        }
    }

    private fun startViperRepository() {
        // Releases the anchor service held by the current repository, if any, before it is
        // replaced.
        releaseAnchorRepository()
        AvailableTraffic.resetIfExpired()
        // WlService.initialize needs an Application, so the application context is cast. Without a
        // context the engine is not initialised here.
        EvroVioProvider.getContext()?.let { WlService.initialize(it.applicationContext as Application) }
        VpnRepository(WlService(VpnSettings), VpnSettings).also { repo ->
            WlService.apply {
                // the engine's state, and its traffic at the notifications' interval
                val interval = EvroVioProvider.config?.vpnConfig?.vpnNotificationConfig?.millisTrafficUpdate
                    ?: EvroVioConfig.VpnNotificationUpdateInterval().millisTrafficUpdate!!
                // The engine reports a pair of state and error, which is unpacked into the
                // repository's combined setter.
                vpnStateUpdate({ repo.setVpnStateWithError(it.first, it.second) }, interval)
                setTrafficCallback(repo::onTrafficUpdate)
                setUsageCallback(repo::onTrafficLimit)
                setKillSwitchCallback { (first, second) -> repo.onDataMonitorUpdate(first, second) }
            }
            vpnRepository = repo
        }
    }

    /**
     * Acts only when the current repository's service is an AnchorService; a WlService repository
     * is left untouched.
     */
    private fun releaseAnchorRepository() {
        (vpnRepository?.takeIf { it.vpnService is AnchorService }?.vpnService as? AnchorService)
            ?.release()
    }

    private fun releaseViperRepository() {
        // Called on the WlService class rather than an instance, so it clears the engine's
        // callbacks whatever repository is current.
        WlService.clearCallbacks()
    }

    /**
     * A null provider or any other value leaves the current repository as it is.
     */
    private fun changeVpnProvider(value: VpnProvider?) {
        when (value) {
            VpnProvider.Wl -> startViperRepository()
            VpnProvider.Pango -> startAnchorRepository()
            else -> Unit
        }
    }

    /**
     * True when the tunnel is paused or the network is reported unavailable. With no repository
     * and no context both checks give false, so the command proceeds.
     */
    private fun isPausedOrOffline(): Boolean {
        val value = vpnRepository?.vpnState?.let { it.isPaused() }
        val localContext = EvroVioProvider.getContext()?.applicationContext
        return value == true || localContext?.run { !BdUtils.isNetworkAvailable(this) } == true
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun checkMigration(cmd: VPN<*>) {
        if (!MigrationFlags.MIGRATION_ENABLED) {
            return
        }

        // No need to wait for migration.
        if (!requiresMigration(cmd)) {
            toErrorResponse(VpnFailure.SdkNotInitialised).also {
                cmd.log(it)
                cmd.cmdCallback(it)
            }
            return
        }
        VpnLogger.log("Start get migration")

        // Just to make sure this code isn't ran simultaneously
        if (migrationJob?.isActive == true) {
            VpnLogger.log("Migration still in progress")
            toErrorResponse(VpnFailure.SdkNotInitialised).also {
                cmd.log(it)
                cmd.cmdCallback(it)
            }
            return
        }

        // A migrationRequired stored by an earlier check fails every command except CMD_CONFIGURE,
        // which goes on to fetch the provider again.
        val checkedIfMigrationRequiredTask = VpnSettings.migrationRequired
        if (checkedIfMigrationRequiredTask != null && cmd !is VPN.CMD_CONFIGURE) {
            toErrorResponse(VpnFailure.MigrationRequired).also {
                cmd.log(it)
                cmd.cmdCallback(it)
            }
            return
        }
        val scope = cmd.scope ?: GlobalScope
        // Stored in migrationJob so sendVpnCommand and the check above can see the lookup is
        // running.
        migrationJob = scope.launch {
            val (fetchedProviderInfo, err) = VpnAccountManager.getProviderInfo("init")
            if (err != null || fetchedProviderInfo == null) {
                toErrorResponse(VpnFailure.GetMigrationFailed).also {
                    cmd.log(it)
                    cmd.cmdCallback(it)
                }
                return@launch
            }
            // A Wl account needs migration if the previous provider was Pango or the server says
            // so. CMD_CONFIGURE skips this check and goes on to record the provider.
            if ((VpnSettings.previousVpnProvider == VpnProvider.Pango ||
                        fetchedProviderInfo.migrationRequired()) &&
                fetchedProviderInfo.provider() == VpnProvider.Wl &&
                cmd !is VPN.CMD_CONFIGURE
            ) {
                toErrorResponse(VpnFailure.MigrationRequired).also {
                    cmd.log(it)
                    cmd.cmdCallback(it)
                }
                return@launch
            }
            // Marks the check done and clears both migration flags, so later commands find the
            // repository and skip this path.
            VpnSettings.apply {
                markMigrationChecked()
                migrationRequired = null
                previousVpnProvider = null
                vpnProvider = fetchedProviderInfo.provider()
            }
            changeVpnProvider(fetchedProviderInfo.provider())
            // Configure succeeds here without calling login. Other commands are replayed with
            // wasMigrated left false, so the caller's connect options are kept.
            if (cmd is VPN.CMD_CONFIGURE) {
                cmd.callback(EvroVioResponse.Success(Unit))
                return@launch
            } else {
                vpnRepository?.let {
                    handleCommand(cmd, it)
                }
            }
        }
    }

    /**
     * Only these four command types wait for or trigger a provider switch.
     */
    private fun requiresMigration(cmd: VPN<*>): Boolean = when (cmd) {
        is VPN.CMD_CONNECT,
        is VPN.CMD_LOCATIONS,
        is VPN.CMD_CONFIGURE,
        is VPN.CMD_IS_CONFIGURED -> true
        else -> false
    }

    private suspend fun handleCommand(
        cmd: VPN<*>,
        vpnRepository: VpnRepository,
        wasMigrated: Boolean = false
    ) {
        // Set after a fresh login so connect can skip re-enabling the VPN.
        var canSkipEnableVpn = false
        val vpnRepo = vpnRepository
        val vpnCommand = cmd

        // The login gate applies to connect, locations, and remaining traffic on Anchor, and only
        // while the service reports the VPN not enabled.
        if (vpnCommand is VPN.CMD_CONNECT || vpnCommand is VPN.CMD_LOCATIONS ||
            vpnRepo.vpnService is AnchorService && vpnCommand is VPN.CMD_GET_REMAINING_TRAFFIC
        ) {
            if (vpnRepo.vpnService.isVpnEnabled().not()) {
                val loginError = checkVpnLogin(vpnRepo)
                if (loginError != null) {
                    toErrorResponse(loginError).also {
                        vpnCommand.log(it)
                        vpnCommand.cmdCallback(it)
                    }
                    return
                }
                // Login was just done
                canSkipEnableVpn = true
            }
        }

        // Settings and provider queries never reach this point, because sendVpnCommand answers
        // them first.
        when (vpnCommand) {
            is VPN.CMD_CONNECT -> handleVpnConnectCommand(vpnCommand, vpnRepo, canSkipEnableVpn, wasMigrated)
            is VPN.CMD_GET_STATE -> handleGetStateCommand(vpnCommand, vpnRepo)
            is VPN.CMD_DISCONNECT -> handleVpnDisconnectCommand(vpnCommand, vpnRepo)
            is VPN.CMD_LOCATIONS -> handleVpnLocationsCommand(vpnCommand, vpnRepo)
            is VPN.CMD_FETCH_IP -> handleVpnFetchIpCommand(vpnCommand, vpnRepo)
            is VPN.CMD_CONFIGURE -> handleVpnConfigureCommand(vpnCommand, vpnRepo)
            is VPN.CMD_GET_REMAINING_TRAFFIC -> handleGetRemainingTrafficCommand(
                vpnCommand,
                vpnRepo
            )

            is VPN.CMD_IS_CONFIGURED -> {
                val cmdCallback = vpnCommand.cmdCallback
                // Being configured means the service reports the VPN enabled; no login is
                // attempted.
                val isEnabled = vpnRepo.vpnService.isVpnEnabled()
                EvroVioResponse.Success(isEnabled).also {
                    vpnCommand.log(it)
                    cmdCallback(it)
                }
            }
            is VPN.CMD_PROFILE_INSTALLED -> {
                vpnCommand.callback(
                    EvroVioResponse.Success(isVpnPermissionGranted()).also {
                        vpnCommand.log(it)
                    }
                )
            }
            is VPN.CMD_REQUEST_VPN_PERMISSION -> {
                handleRequestVpnPermission(vpnCommand)
            }
            is VPN.CMD_REFRESH_STATISTICS -> {
                handleRefreshStatistics(vpnCommand, vpnRepo)
            }
            // Settings are ran synchronously, don't reach this point
            else -> Unit
        }
    }

    /**
     * overwriteConnectionOptions is the wasMigrated flag from handleCommand.
     */
    private suspend fun handleVpnConnectCommand(
        cmd: VPN.CMD_CONNECT,
        vpnRepository: VpnRepository,
        canSkipEnableVpn: Boolean,
        overwriteConnectionOptions: Boolean
    ) {
        // Cancels a pending cancel-cleanup disconnect so it cannot tear down the tunnel this call
        // creates.
        connectJob?.cancel()
        val resultCallback: (VpnFailure?) -> Unit = { failure ->
            if (failure != null) {
                toErrorResponse(failure).also {
                    cmd.log(it)
                    cmd.callback(it)
                }
            } else {
                EvroVioResponse.Success(Unit).also {
                    cmd.log(it)
                    cmd.callback(it)
                }
            }
        }
        // After a provider switch the caller's options are replaced by cmd.options.copy(null).
        val connectOptions = if (overwriteConnectionOptions) cmd.options.copy(null) else cmd.options
        // A second location element together with IKEv2 is rejected for the WlService backend
        // before any connect is tried.
        if (connectOptions.selectedProtocol == Protocol.IKEv2 &&
            vpnRepository.vpnService is WlService &&
            connectOptions.selectedLocation?.second != null
        ) {
            val errorResult = toErrorResponse(VpnFailure.DoubleHopNotSupported)
            cmd.log(errorResult)
            cmd.callback(errorResult)
            return
        }
        // If already connected, the tunnel is disconnected and the code waits 100 ms before
        // reconnecting. The disconnect's result is ignored, and the reconnect always passes true
        // for skipping enable.
        if (vpnRepository.vpnState.isConnected().not()) {
            resultCallback(vpnRepository.connect(connectOptions, true, canSkipEnableVpn))
        } else {
            vpnRepository.disconnect()
            delay(100)
            resultCallback(vpnRepository.connect(connectOptions, true, true))
        }
    }

    private suspend fun handleVpnDisconnectCommand(
        cmd: VPN.CMD_DISCONNECT,
        vpnRepository: VpnRepository
    ) {
        // A null failure means the disconnect succeeded.
        when (val failure = vpnRepository.disconnect()) {
            null -> EvroVioResponse.Success(Unit).also {
                cmd.log(it)
                cmd.callback(it)
            }
            else -> toErrorResponse(failure).also {
                cmd.log(it)
                cmd.callback(it)
            }
        }
    }

    private suspend fun handleVpnFetchIpCommand(cmd: VPN.CMD_FETCH_IP, vpnRepository: VpnRepository) {
        // err!! expects the repository to return an error whenever info is null; otherwise it
        // throws NullPointerException.
        val (info, err) = vpnRepository.fetchIp()
        if (info != null) {
            EvroVioResponse.Success(info).also {
                cmd.log(it)
                cmd.callback(it)
            }
        } else {
            toErrorResponse(err!!).also {
                cmd.log(it)
                cmd.callback(it)
            }
        }
    }

    private suspend fun handleVpnLocationsCommand(
        cmd: VPN.CMD_LOCATIONS,
        vpnRepository: VpnRepository
    ) {
        // Same convention as fetchIp: null locations must come with a non-null error.
        val (locations, err) = vpnRepository.getLocations(true)
        if (locations != null) {
            EvroVioResponse.Success(locations).also {
                cmd.log(it)
                cmd.callback(it)
            }
        } else {
            toErrorResponse(err!!).also {
                cmd.log(it)
                cmd.callback(it)
            }
        }
    }

    private suspend fun handleVpnConfigureCommand(
        cmd: VPN.CMD_CONFIGURE,
        vpnRepository: VpnRepository
    ) {
        // Configuring is exactly a login; a null failure means success.
        val configError = checkVpnLogin(vpnRepository)
        if (configError == null) {
            EvroVioResponse.Success(Unit).also {
                cmd.log(it)
                cmd.callback(it)
            }
        } else {
            toErrorResponse(configError).also {
                cmd.log(it)
                cmd.callback(it)
            }
        }
    }

    private fun handleGetStateCommand(cmd: VPN.CMD_GET_STATE, vpnRepository: VpnRepository) {
        // Reports the repository's cached state without querying the service.
        EvroVioResponse.Success(vpnRepository.vpnState).also {
            cmd.log(it)
            cmd.callback(it)
        }
    }

    private suspend fun handleGetRemainingTrafficCommand(
        cmd: VPN.CMD_GET_REMAINING_TRAFFIC,
        vpnRepository: VpnRepository
    ) {
        val (traffic, err) = vpnRepository.getRemainingTraffic(true)
        // Success depends only on err, so a null traffic value is still reported as Success.
        if (err == null) {
            EvroVioResponse.Success(traffic).also {
                cmd.log(it)
                cmd.callback(it)
            }
        } else {
            toErrorResponse(err).also {
                cmd.log(it)
                cmd.callback(it)
            }
        }
    }

    /**
     * Returns the login failure, or null on success.
     */
    private suspend fun checkVpnLogin(vpnRepository: VpnRepository): VpnFailure? {
        return vpnRepository.login()
    }

    /**
     * A missing context counts as not granted.
     */
    private fun isVpnPermissionGranted(): Boolean = EvroVioProvider.getContext()?.let {
        val intent = VpnService.prepare(it)
        return@let intent == null
    } == true

    private fun handleRequestVpnPermission(cmd: VPN.CMD_REQUEST_VPN_PERMISSION) {
        // Already granted gives an AlreadyInstalled error. Otherwise the consent dialog is
        // launched and Success is reported at once, before the user answers.
        if (isVpnPermissionGranted()) {
            EvroVioResponse.Error(EvroVioResponseError.Feature(VpnError.AlreadyInstalled))
                .also {
                    cmd.log(it)
                    cmd.callback(it)
                }
        } else {
            startVpnPermissionRequest(cmd.activity)
            EvroVioResponse.Success(Unit).also {
                cmd.log(it)
                cmd.callback(it)
            }
        }
    }

    /**
     * Evaluates to Unit whether or not an activity was started, for example when consent is
     * already granted or there is no context.
     */
    private fun startVpnPermissionRequest(activity: Activity) =
        EvroVioProvider.getContext()?.let { context ->
            VpnService.prepare(context)?.also {
                activity.startActivityForResult(it, VPN_PERMISSION_REQUEST_CODE)
            }
        } ?: Unit

    private fun handleGetSetting(cmd: VPN.CMD_GET_SETTING) {
        // Exhaustive over SettingType, so adding a new type makes this when fail to compile until
        // it is handled.
        val value = when (cmd.value) {
            SettingType.TemporaryIgnoreRestrictedCountries ->
                VpnSettings.temporaryAllowRestrictedLocale
        }
        cmd.callback(EvroVioResponse.Success(value))
    }

    private fun handleSetSetting(cmd: VPN.CMD_SET_SETTING) {
        // The value's pair is cast positionally: a wrong type in either slot throws
        // ClassCastException before the callback runs.
        when (cmd.value.second as SettingType) {
            SettingType.TemporaryIgnoreRestrictedCountries -> {
                VpnSettings.temporaryAllowRestrictedLocale = cmd.value.first as Boolean
            }
        }
        cmd.callback(EvroVioResponse.Success(Unit))
    }

    private fun handleGetSettingResource(cmd: VPN.CMD_GET_SETTING_RESOURCE) {
        // Exhaustive over SettingResource, so a new resource type needs a branch here.
        val value = when (cmd.value) {
            SettingResource.AllowedRestrictedCountries ->
                VpnSettings.allowedRestrictedCountries
        }
        cmd.callback(EvroVioResponse.Success(value))
    }

    private fun handleSetSettingResource(cmd: VPN.CMD_SET_SETTING_RESOURCE) {
        when (cmd.value.second as SettingResource) {
            SettingResource.AllowedRestrictedCountries -> {
                // The Set<String> cast is unchecked for its element type, so wrong element types
                // surface only when the set is read.
                VpnSettings.allowedRestrictedCountries = cmd.value.first as Set<String>
            }
        }
        cmd.callback(EvroVioResponse.Success(Unit))
    }

    private fun handleCurrentVpnProvider(
        cmd: VPN.CMD_CURRENT_VPN_PROVIDER,
        vpnRepository: VpnRepository
    ) {
        // The provider is derived from the running service's type, not from
        // VpnSettings.vpnProvider.
        val provider = when (vpnRepository.vpnService) {
            is AnchorService -> VpnProvider.Pango
            is WlService -> VpnProvider.Wl
            else -> throw Exception("?")
        }
        EvroVioResponse.Success(provider).also {
            cmd.log(it)
            cmd.callback(it)
        }
    }

    private suspend fun handleRefreshStatistics(
        cmd: VPN.CMD_REFRESH_STATISTICS,
        vpnRepository: VpnRepository
    ) {
        // Success is reported once the refresh returns, and this response is not passed to
        // cmd.log.
        vpnRepository.refreshTraffic()
        cmd.callback(EvroVioResponse.Success(Unit))
    }
}
