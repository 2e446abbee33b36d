/*
 * Implements VpnApi on top of a VpnSdk instance and a kill switch module, both created in the
 * companion's initialize, which must run before vpnSdk or killSwitchModule is touched. Each
 * instance method takes the first emission of an SDK flow and logs it. It returns null on success,
 * or maps any other result to a VpnFailure through the private mappers at the end. connect runs
 * five steps in order: metadata reporting, location parsing, protocol config building, kill switch
 * handling and a cached server update, and only then the SDK connect. Companion state (jobs, byte
 * baselines, callbacks) is shared by all instances: vpnStateUpdate and startTrafficUpdates start
 * GlobalScope coroutines, and clearCallbacks cancels them and drops the callbacks.
 */
package vpn.service

import android.app.Application
import android.net.TrafficStats
import android.os.Process
import app.build.BuildInfo
import app.config.FeatureCompatibility
import app.config.IpGeoOption
import app.config.Credentials as LoginRequest
import app.config.NotificationProvider
import app.config.PartnerConfiguration
import app.config.SdkConfiguration
import app.killswitch.KillSwitchModule
import app.killswitch.interactor.KillSwitchState
import app.killswitch.interactor.StopKillSwitchVpnResult
import app.killswitch.interactor.TurboToggleResult
import app.killswitch.request.KillSwitchRequest
import app.log.VpnLogger.logInfo
import app.log.VpnLogger.logWarning
import app.state.AttemptTracker
import app.state.AvailableTraffic
import app.vpn.VpnApi
import app.vpn.config.AccountMetadata
import app.vpn.config.AuthMode
import app.vpn.config.DnsSetting
import app.vpn.config.ExitCityMode
import app.vpn.config.Location2
import app.vpn.config.LocationFilter
import app.vpn.config.ServerSelection
import app.vpn.config.ServerSelector
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.VpnState2
import app.vpn.model.Credentials
import app.vpn.model.VpnFailure
import app.vpn.model.VpnFailure.CallFailedException
import app.vpn.model.VpnFailure.ConnectionTimeoutException
import app.vpn.model.VpnFailure.DeviceIdFailed
import app.vpn.model.VpnFailure.LocationNotFound
import app.vpn.model.VpnFailure.MetadataReportFailed
import app.vpn.model.VpnFailure.NoInternet
import app.vpn.model.VpnFailure.NotConfigured
import app.vpn.model.VpnFailure.NotLoggedInSdk
import app.vpn.model.VpnFailure.SdkNotInitialised
import app.vpn.model.VpnFailure.SdkTrafficExceeded
import app.vpn.model.VpnFailure.SdkUserSuspended
import app.vpn.model.VpnFailure.ServerError2
import app.vpn.model.VpnFailure.ServerNotFound
import app.vpn.model.VpnFailure.ServersAvailableException
import app.vpn.model.VpnFailure.TooManyAttempts
import app.vpn.model.VpnFailure.TransportError
import app.vpn.model.VpnFailure.VpnPermissionDeniedException
import app.vpn.model.VpnFailure.WrongStateException
import app.vpn.model.logged
import app.vpn.service.VpnConnectionManager
import app.vpn.settings.R
import vpn.settings.VpnSettings
import app.vpn2.VpnSdk
import account.AccountRepository
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.vpn.ConnectionOptions
import com.lantavia.epaassdk.vpn.IpInfo
import com.lantavia.epaassdk.vpn.Location
import com.lantavia.epaassdk.vpn.Protocol
import com.lantavia.epaassdk.vpn.RemainingTraffic
import com.lantavia.epaassdk.vpn.SupportedProtocol
import com.lantavia.epaassdk.vpn.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOf
import app.events.EventBridge
import app.log.VpnLogger
import app.notification.binding.ServiceBinding
import app.notification.factory.ServiceBindingFactory
import app.notification.model.ServiceNotification
import com.lantavia.epaassdk.vpn.VPN
import org.joda.time.DateTime

/**
 * settings holds the per-instance cache fields, the last reported blocker mask and the last server
 * update time. Other settings are reached through VpnSettings directly.
 */
@Suppress("StaticFieldLeak")
class WlService(
    private val settings: VpnSettings
) : VpnApi {

    /**
     * Reads only the first emitted account state. Success means enabled, and Idle or
     * UnableToGetUserAccount mean not, so this reports the account, not whether a tunnel is up.
     */
    override suspend fun isVpnEnabled() = vpnSdk.vpnAccount
        .observeAccountState().first().run {
            when (this) {
                is AccountRepository.AccountResult.Success -> true
                AccountRepository.AccountResult.Idle,
                is AccountRepository.AccountResult.UnableToGetUserAccount -> false
            }
        }

    /**
     * Wraps the access and refresh tokens into a token login request and waits for the first
     * result. Only Completed counts as success and resets AttemptTracker. Any other result
     * increments the tracker and goes through loginError.
     */
    suspend fun login(accessTokens: Credentials): VpnFailure? {
        logWarning("Start WlService login")
        val accountResult = vpnSdk.vpnAccount.login(
            LoginRequest.WithToken(accessTokens.accessToken(), accessTokens.refreshToken())
        ).first()

        if (accountResult is AccountRepository.LoginResult.Completed) {
            logWarning("WlService login completed")
            AttemptTracker.reset()
            return null
        }

        logWarning("WlService login failed with $accountResult")
        AttemptTracker.incrementAttempts()

        return this.loginError(accountResult)
    }

    override suspend fun terminate(): VpnFailure? {
        logWarning("Start WlService logout")

        // Outcomes: Completed clears VpnSettings state and returns null. UnableToLogout becomes
        // CallFailedException with the throwable's cause and message, or the text UnableToLogout.
        // InProgress maps to ServerNotFound, and anything else to NotConfigured.
        val result = vpnSdk.vpnAccount.logout().first()

        return if (result is AccountRepository.LogoutResult.Completed) {
            VpnSettings.resetState()

            logWarning("WlService logout completed")
            null
        } else if (result is AccountRepository.LogoutResult.UnableToLogout) {
            logInfo("WlService logout failed")
            CallFailedException(
                733,
                result.throwable?.cause,
                result.throwable?.message ?: "UnableToLogout",
                3
            )
        } else if (result is AccountRepository.LogoutResult.InProgress) {
            ServerNotFound
        } else {
            NotConfigured
        }
    }

    override suspend fun connect(options: ConnectionOptions): VpnFailure? {
        logWarning("Start WlService connect")

        // Bit mask of the privacy options, 0 when none is on; see securityFlags.
        val bdCurrent = securityFlags(options)

        if (bdCurrent != 0) {

            // lastReportedBlockerMetadata is written only after a successful report, so an equal
            // mask means the server already has these options and the call is skipped.
            if (settings.lastReportedBlockerMetadata == bdCurrent) {

                logWarning("Cached metadata used")

            } else {

                // Report blocker options only if they differ
                val meta = mutableMapOf<String, String>(
                    "bd_device_opts" to bdCurrent.toString()
                )

                // The client id is added to the metadata only when the provider has one.
                EvroVioProvider.nimbusClientId?.let {
                    meta["bd_client_id"] = it
                }

                logWarning("Start report metadata with $meta")
                val failure = updateMetadata(meta)

                // Report failure immediately
                if (failure != null) {
                    // Returns before connecting and before the mask is cached, so the next connect
                    // sends the report again.
                    return failure
                }

                logWarning("Finished report metadata")
                settings.lastReportedBlockerMetadata = bdCurrent
            }

            // Any non-zero mask sets the ad setting on, whatever bits are set.
            VpnSettings.currentAdSetting = true
        } else {
            VpnSettings.currentAdSetting = false
        }

        // selectedLocation is a pair: first holds the entry key and second an optional exit key.
        // Each key is either an encodeLocation string or a bare country code.
        val from = options.selectedLocation
        val fromKey = from?.second
        val exitLocation: ServerSelector? = if (from != null && fromKey != null) {
            parseLocation(fromKey)
        } else {
            null
        }

        // An exit key with one part parses to a country code and ends the connect with
        // LocationNotFound; only a city key with two parts is accepted. A key with three or more
        // parts parses to null and is treated as no exit city.
        if (exitLocation != null && exitLocation !is ServerSelector.ByCityName) {
            return LocationNotFound
        }

        val exitCityMode = if (exitLocation != null && exitLocation is ServerSelector.ByCityName) {
            ExitCityMode.Enabled(exitLocation)
        } else {
            ExitCityMode.Disabled
        }

        val protocol = options.selectedProtocol
        val route = options.localNetwork
        // Null app or website lists become empty lists.
        val apps = options.splitTunnelingApps?.toList().orEmpty()
        val domains = options.splitTunnelingWebsites?.toList().orEmpty()
        // Private DNS goes with any blocking option, otherwise the default DNS.
        val dns = if (bdCurrent != 0) DnsSetting.PrivateDns else DnsSetting.DefaultDns
        // Any protocol other than IKEv2 and the two OpenVPN variants, Wireguard included, gets the
        // WireGuard config. Only the OpenVPN and WireGuard configs carry the exit city mode.
        val config = when (protocol) {
            Protocol.IKEv2 -> VpnProtocolConfig.Ikev2Config(
                route,
                apps,
                domains,
                dns,
                false,
            )

            // Both OpenVPN variants pass port 443. UDP uses manual server selection and TCP
            // automatic.
            Protocol.OpenVPN_TCP, Protocol.OpenVPN_UDP -> VpnProtocolConfig.OpenVpnConfig(
                route,
                apps,
                domains,
                dns,
                443,
                if (protocol == Protocol.OpenVPN_UDP) ServerSelection.ManualSelection else ServerSelection.AutomaticSelection,
                false,
                true,
                false,
                emptyList(),
                false,
                exitCityMode,
            )

            else -> VpnProtocolConfig.WireGuardConfig(
                route,
                apps,
                domains,
                dns,
                AuthMode.UsernameAuth,
                exitCityMode,
            )
        }

        val toLocation = options.selectedLocation
        // With no selected location the entry is an unknown location. An entry key with three or
        // more parts ends the connect with LocationNotFound. Example: Pair("de", "Berlin^.^de")
        // gives entry ByCountryCode("de") and exit city Berlin in DE.
        val entryLocation: ServerSelector = if (toLocation == null) {
            ServerSelector.ByLocation(Location2.UnknownLocation)
        } else {
            parseLocation(toLocation.first)
                ?: return LocationNotFound
        }

        logWarning("$entryLocation $exitCityMode")

        // A null state from the kill switch module aborts with WrongStateException before any
        // toggling.
        val killSwitchEnabled = getKillSwitchState() ?: return WrongStateException

        // When the kill switch is requested but off, it is toggled on and awaited until the module
        // reports it on. A toggle failure goes through completeConnection, which waits for the
        // switch to read off.
        if (options.killSwitch && !killSwitchEnabled) {
            logWarning("Toggle hopefully on kill switch")
            val toggleFailure = toggleKillSwitch()
            if (toggleFailure != null) {
                return completeConnection(options, toggleFailure)
            }

            awaitKillSwitchState(true)
        }

        // Whenever the kill switch is requested, its VPN is stopped before the tunnel comes up,
        // whether it was already on or was just toggled.
        if (options.killSwitch) {
            logWarning("Temporarily stop kill switch (wasTurnedOnBefore = $killSwitchEnabled)")
            val stopFailure = stopKillSwitch()
            if (stopFailure != null) {
                return completeConnection(options, stopFailure)
            }
        }

        // The server list is refreshed only after kill switch handling, so its failure also goes
        // through completeConnection.
        val updateServerError = updateServers()
        if (updateServerError != null) {
            return completeConnection(options, updateServerError)
        }

        // Only Connected is success: it resets AttemptTracker. Any other result increments the
        // tracker and is mapped by connectError.
        val result = vpnSdk.vpnConnection.connect(entryLocation, config).first()

        val failure = if (result == VpnConnectionManager.ConnectResult.Connected) {
            AttemptTracker.reset()
            logWarning("WlService connect completed")
            null
        } else {
            logWarning("WlService connect failed $result")
            AttemptTracker.incrementAttempts()
            connectError(result)
        }

        return completeConnection(options, failure)
    }

    /**
     * After a failed connect with the kill switch requested, this waits up to about a second for
     * the module to report the switch off, then returns the same failure. Success, or no kill
     * switch requested, returns at once.
     */
    private suspend fun completeConnection(options: ConnectionOptions, failure: VpnFailure?)
        : VpnFailure? {
        if (failure != null && options.killSwitch) {
            awaitKillSwitchState(false)
        }

        return failure
    }

    override suspend fun getVirtualLocations(): Pair<List<Location>?, VpnFailure?> {
        logWarning("Start WlService getLocations")

        // Refreshes the server list, or reuses the cached one. A refresh error is returned with no
        // locations.
        val updateServerError = updateServers()
        if (updateServerError != null) {
            return Pair(null, updateServerError)
        }

        val result = vpnSdk.vpnConnection.getServers(LocationFilter.AllLocations).first()

        if (result is VpnConnectionManager.ServersResult.Success) {
            // Drops servers without a city name, keeps the first server per city, sorts by city
            // name and groups by country. groupBy keeps first-seen order, so countries appear in
            // the order of their alphabetically first city. Example: Berlin (DE), Austin (US) and
            // Munich (DE) give Austin, Berlin, Munich.
            val locations = result.servers.asSequence().filter {
                it.city.name.isNotEmpty()
            }.groupBy {
                it.city
            }.mapValues {
                it.value.first()
            }.values.sortedBy {
                it.city.name
            }.groupBy { it.city.country }.values.map { server ->
                server.sortedBy {
                    it.city.name
                }.map {
                    // Each Location's key is the encodeLocation string, which connect later reads
                    // back through parseLocation as a city selector.
                    Location(
                        encodeLocation(it),
                        it.city.name,
                        it.city.country.code.lowercase()
                    )
                }
            }.flatten()

            return Pair(locations, null)
        }

        logWarning("WlService getLocations finished with $result")
        val error = this.locationsError(result)
        return Pair(null, error)
    }

    /**
     * Key format is the city name, the literal separator ^.^, then the lower-case country code,
     * e.g. Berlin^.^de.
     */
    private fun encodeLocation(from: Location2.Server): String {
        return "${from.city.name}^.^${from.city.country.code.lowercase()}"
    }

    /**
     * split with a String argument matches ^.^ literally, not as a regex. One part gives a country
     * code selector as written. Two parts give a city selector with the code upper-cased, e.g.
     * Berlin^.^de becomes ByCityName(Berlin, DE). Any other count gives null.
     */
    private fun parseLocation(locationRequest: String): ServerSelector? {
        val values = locationRequest.split("^.^")
        return when (values.size) {
            1 -> ServerSelector.ByCountryCode(values.first())

            2 -> ServerSelector.ByCityName(values.first(), values.last().uppercase())

            else -> null
        }
    }

    override suspend fun getIpInfo(): Pair<IpInfo?, VpnFailure?> {
        logWarning("Start WlService fetchIp")

        // Takes the first geolocation result. The country code is lower-cased, like the codes in
        // getVirtualLocations.
        val result = vpnSdk.vpnConnection.getGeoLocation().first()

        if (result is VpnConnectionManager.GeoLocationResult.Success) {
            logWarning("WlService fetchIp completed")

            val ipInfo = IpInfo(
                result.geoInfo.ip,
                result.geoInfo.countryCode.lowercase(),
            )

            return Pair(ipInfo, null)
        }

        logWarning("WlService fetchIp failed with $result")
        return Pair(null, fetchIpError(result))
    }

    /**
     * The four protocols connect builds configs for, in this order, each created with false.
     */
    override fun getSupportedProtocols(): List<SupportedProtocol> {
        return listOf(
            Protocol.Wireguard.createSupportedProtocol(false),
            Protocol.OpenVPN_UDP.createSupportedProtocol(false),
            Protocol.OpenVPN_TCP.createSupportedProtocol(false),
            Protocol.IKEv2.createSupportedProtocol(false),
        )
    }

    override suspend fun disconnect(): VpnFailure? {
        logWarning("Start WlService disconnect")

        // An active kill switch, enabled or pending, is first reported to the controller, whose
        // onStopVpn is clearCallbacks.
        if (getKillSwitchState() == true) {
            killSwitchController.onStopVpnRequested()
        }

        // The state is read again after the controller call. If the switch is still on, it is
        // toggled off and awaited before the tunnel is disconnected.
        if (getKillSwitchState() == true) {
            logWarning("Toggle hopefully off killSwitch")
            toggleKillSwitch()
            awaitKillSwitchState(false)
        }

        // UnableToDisconnect becomes CallFailedException with the throwable's cause and message,
        // or the text UnableToDisconnect.
        val result = vpnSdk.vpnConnection.disconnect().first()

        return when (result) {
            is VpnConnectionManager.DisconnectResult.Disconnected -> {
                logWarning("WlService disconnect finished")
                null
            }

            is VpnConnectionManager.DisconnectResult.UnableToDisconnect -> {
                logWarning("WlService disconnect failed")
                CallFailedException(
                    734,
                    result.throwable?.cause,
                    result.throwable?.message ?: "UnableToDisconnect",
                    11
                )
            }
        }
    }

    override suspend fun getVpnState(): VpnState {
        // Takes only the current emission. When the SDK cannot observe state, the answer is IDLE,
        // not an error.
        val result = vpnSdk.vpnConnection.observeVpnState().first()

        return when (result) {
            is VpnConnectionManager.VpnStateResult.Success -> result.vpnState.toVpnState()
            is VpnConnectionManager.VpnStateResult.UnableToListenVpnState -> VpnState.IDLE
        }
    }

    override suspend fun getRemainingTraffic(): Pair<RemainingTraffic?, VpnFailure?> {
        // A null limit yields (null, null). Otherwise the limit is reset if expired and read
        // again, and a null there also yields (null, null). Example: limit 1000 and consumed 300
        // give remaining 700 of 1000.
        return if (AvailableTraffic.getLimit() == null) {
            Pair(null, null)
        } else {
            AvailableTraffic.resetIfExpired()
            val availableTraffic = AvailableTraffic.getLimit()

            if (availableTraffic == null) {
                Pair(null, null)
            } else {
                val remainingTraffic = RemainingTraffic(
                    availableTraffic - AvailableTraffic.getConsumed(),
                    availableTraffic
                )

                Pair(remainingTraffic, null)
            }
        }
    }

    /**
     * Packs the four options into one mask: security 1, adBlocker 2, antiTracker 4, ncc 8.
     * Example: adBlocker and antiTracker on give 6. connect compares this mask with the last
     * reported one and sends it as bd_device_opts.
     */
    fun securityFlags(options: ConnectionOptions): Int = options.run {
        var flags = 0
        if (security) flags += 1
        if (adBlocker) flags += 2
        if (antiTracker) flags += 4
        if (ncc) flags += 8

        flags
    }

    /**
     * Completed yields null. ServiceFailure and UnableToPutCollectionMetadata yield
     * MetadataReportFailed, InProgress yields ServerNotFound and Idle yields NotConfigured.
     */
    private suspend fun updateMetadata(metadata: Map<String, String>): VpnFailure? {
        val md = AccountMetadata(metadata)

        val result = vpnSdk.vpnAccount.updateMetadata(md).first()

        return when (result) {
            is AccountRepository.MetadataResult.Completed -> null
            is AccountRepository.MetadataResult.ServiceFailure,
            is AccountRepository.MetadataResult.UnableToPutCollectionMetadata -> MetadataReportFailed
            is AccountRepository.MetadataResult.InProgress -> ServerNotFound
            is AccountRepository.MetadataResult.Idle -> NotConfigured
        }
    }

    private suspend fun updateServers(): VpnFailure? {
        // Servers count as fresh while lastUpdateServers plus twelveHoursMillis is later than now.
        // Example: with that field at 43,200,000 ms, an update made 5 hours ago is reused.
        val loadingFininshed = settings.lastUpdateServers + settings
            .twelveHoursMillis > DateTime.now().millis

        if (loadingFininshed) {
            logWarning("Use cached servers")
            return null
        }

        logWarning("Start update servers")

        val result = vpnSdk.vpnConnection.updateServers().first()

        // Any result other than Updated is mapped to a failure and leaves the time stamp
        // unchanged, so the next call tries the update again.
        if (result !is VpnConnectionManager.ServersUpdateResult.Updated) {
            return updateServersError(result)
        }

        logWarning("Update servers exit successful")
        settings.lastUpdateServers = DateTime.now().millis
        return null
    }

    companion object {
        /**
         * Assigned only when VpnSdk.initialize succeeds. Reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var vpnSdk: VpnSdk
        lateinit var killSwitchModule: KillSwitchModule

        /**
         * Holds either the repeating job from startTrafficUpdates or the per-connection job from
         * vpnStateUpdate. Cancelling it stops that loop, and for the per-connection job also the
         * counter refresh launched inside it.
         */
        private var connectJob: Job? = null
        /**
         * Byte counts of this app's UID, captured when a connection is seen, so reported traffic
         * starts at zero for each connection.
         */
        private var rxBytesBase = 0L
        private var txBytesBase = 0L
        /**
         * Receives (tx, rx) byte deltas from the per-connection loop.
         */
        private var trafficCallback: ((Long, Long) -> Unit)? = null
        private var usageCallback: ((Long?) -> Unit)? = null

        /**
         * The controller is given clearCallbacks as its onStopVpn.
         */
        private val killSwitchController = KillSwitchController(onStopVpn = ::clearCallbacks)

        fun initialize(context: Application) {
            // Throws NullPointerException when the provider has no VPN config, so the provider
            // must be configured before this call.
            val evrovioVpnConfig = EvroVioProvider.config?.vpnConfig!!

            // Each notification pair is passed with its second element as the first
            // NotificationProvider argument and its first element as the second.
            val nc = evrovioVpnConfig.connectedNotification
            val pr = evrovioVpnConfig.revokedNotification

            val partnerConfig = PartnerConfiguration(
                context.getString(R.string.vpn_config_name),
                context.getString(R.string.vpn_config_auth),
                context.getString(R.string.vpn_config_suffix),
                "",
            )

            val notificationConfig = SdkConfiguration(
                partnerConfiguration = partnerConfig,
                vpnNotificationProvider = NotificationProvider(nc.second, nc.first),
                revokedVpnNotificationProvider = NotificationProvider(pr.second, pr.first),
            )

            // Keeps any feature compatibility the configuration already has, or starts from a
            // default one, and in both cases turns IP geolocation on.
            val clientConfig =
                notificationConfig.featureCompatibility?.copy(ipGeoOption = IpGeoOption.Enabled())
                    ?: FeatureCompatibility().copy(ipGeoOption = IpGeoOption.Enabled())

            var vpnConfig = notificationConfig.copy(featureCompatibility = clientConfig)

            // Debug builds turn on SDK debug logs. The copy starts from vpnConfig, so the feature
            // compatibility set above is kept.
            if (BuildInfo.isDebugBuild()) {
                vpnConfig = vpnConfig.copy(
                    clientConfiguration = notificationConfig.clientConfiguration.copy(
                        withDebugLogs = true
                    )
                )
            }

            val sdkInit = VpnSdk.initialize(context, vpnConfig)

            // On failure the result is only logged and vpnSdk stays unassigned. On success the
            // refresh trigger is set to an empty lambda.
            if (sdkInit is VpnSdk.Companion.InitResult.Success) {
                vpnSdk = sdkInit.vpnSdk
                vpnSdk.vpnConnection.setRefreshTrigger { }
            } else {
                logInfo(sdkInit.toString())
            }

            // Initialize kill switch related stuff
            killSwitchModule = KillSwitchModule.create(context, ::clearCallbacks, NotificationProviderFactory())
        }

        /**
         * Cancels both jobs and nulls the three callbacks. A running traffic loop stops, and later
         * counter deltas, usage reports and traffic updates are dropped.
         */
        fun clearCallbacks() {
            killSwitchJob?.cancel()

            // These are called from a different thread
            killSwitchCallback = null
            usageCallback = null
            trafficCallback = null

            connectJob?.cancel()
        }

        private var killSwitchJob: Job? = null
        private var killSwitchCallback: ((Pair<Long, Long>) -> Unit)? = null

        /**
         * This callback receives the ad and tracker deltas that dmCounterUtility reports.
         */
        fun setKillSwitchCallback(callback: ((Pair<Long, Long>) -> Unit)) {
            killSwitchCallback = callback
        }

        /**
         * Pushes the current traffic limit, null when uncapped, to the usage callback if one is
         * set.
         */
        fun notifyTrafficUsage() {
            usageCallback?.invoke(AvailableTraffic.getLimit())
        }

        /**
         * Traffic is measured for this app's UID only.
         */
        private val ownUid = Process.myUid()

        private fun currentRxBytes() = TrafficStats.getUidRxBytes(ownUid)
        private fun currentTxBytes() = TrafficStats.getUidTxBytes(ownUid)

        /**
         * Starts a loop only when millisTrafficUpdate is configured; otherwise nothing starts. The
         * loop reports CONNECTED with no failure once per interval on the Default dispatcher until
         * connectJob is cancelled.
         */
        fun startTrafficUpdates(callback: ((Pair<VpnState, VpnFailure?>) -> Unit)) {
            val updateMillis = EvroVioProvider.config
                ?.takeIf { it.vpnConfig != null }
                ?.vpnConfig?.takeIf {
                    it.vpnNotificationConfig != null
                }?.vpnNotificationConfig?.millisTrafficUpdate

            updateMillis?.let {
                connectJob = GlobalScope.launch(Dispatchers.Default) {
                    while (true) {
                        delay(it)

                        callback(Pair(VpnState.CONNECTED, null))
                    }
                }
            }
        }

        fun setUsageCallback(callback: ((Long?) -> Unit)) {
            usageCallback = callback
        }

        fun setTrafficCallback(callback: ((Long, Long) -> Unit)) {
            trafficCallback = callback
        }

        /**
         * Maps SDK states to public ones; Disconnected becomes IDLE like Idle.
         */
        fun VpnState2.toVpnState(): VpnState {
            return when (this) {
                is VpnState2.Connected -> VpnState.CONNECTED
                is VpnState2.Idle -> VpnState.IDLE
                is VpnState2.Connecting -> VpnState.CONNECTING
                is VpnState2.Disconnected -> VpnState.IDLE
            }
        }

        /**
         * Reads the module's current state once. Pending counts as on, and a null state stays null
         * so callers can treat it as unknown.
         */
        suspend fun getKillSwitchState(): Boolean? {
            return when (killSwitchModule.state().current().first()) {
                null -> null
                KillSwitchState.KillSwitchEnabled -> true
                KillSwitchState.KillSwitchDisabled -> false
                KillSwitchState.KillSwitchPending -> true
            }
        }

        /**
         * Polls up to 20 times with 50 ms between tries, about one second in all. Returns null as
         * soon as the state matches, and ConnectionTimeoutException otherwise.
         */
        suspend fun awaitKillSwitchState(expected: Boolean): VpnFailure? {
            for (i in 1..20) {
                logWarning("awaitKillSwitch attempt = $i")
                if (getKillSwitchState() == expected) {
                    return null
                }

                delay(50)
            }

            return ConnectionTimeoutException
        }

        suspend fun stopKillSwitch(): VpnFailure? {
            // Stopping the kill switch VPN yields null on success and WrongStateException on
            // failure.
            return when (killSwitchModule.stop().execute().first()) {
                StopKillSwitchVpnResult.StopVpnFailed -> WrongStateException
                StopKillSwitchVpnResult.StopVpnSucceeded -> null
            }
        }

        suspend fun notifyStopKillSwitchController() {
            killSwitchController.onStopVpnRequested()
        }

        /**
         * On PermissionDenied the VPN permission is requested once and the toggle is retried with
         * canRetry false. That allows at most two toggles, and a second denial returns
         * VpnPermissionDeniedException.
         */
        suspend fun toggleKillSwitch(
            canRetry: Boolean = true
        ): VpnFailure? {

            return when (killSwitchModule.toggle().execute().first()) {
                TurboToggleResult.ToggleFailed -> WrongStateException
                TurboToggleResult.ToggleSucceeded -> null
                TurboToggleResult.PermissionDenied -> {

                    if (!canRetry) {
                        return VpnPermissionDeniedException
                    }

                    logWarning("Grant kill switch module VPN permission")
                    killSwitchModule.permission().requestPermission(KillSwitchRequest(true)).first()

                    return toggleKillSwitch(canRetry = false)
                }
            }
        }

        /**
         * Counter deltas are dropped when no data monitor callback is set.
         */
        private val dmCounterUtility = DmCounterUtility { killSwitchCallback?.invoke(it) }

        /**
         * Collects SDK states in GlobalScope, and the returned Job is not kept. Each Success
         * emission restarts or cancels connectJob and passes a mapped state to callback. Failed
         * emissions are only logged.
         */
        fun vpnStateUpdate(callback: (Pair<VpnState, VpnFailure?>) -> Unit, updateInterval: Long) {
            GlobalScope.launch {
                vpnSdk.vpnConnection.observeVpnState().collectLatest { result ->
                    if (result is VpnConnectionManager.VpnStateResult.Success) {
                        val vpnState = result.vpnState
                        logWarning("WlService vpnStateUpdate = $vpnState")
                        val isConnected = vpnState is VpnState2.Connected
                        // Every Connected emission replaces connectJob, so any earlier loop,
                        // including one from startTrafficUpdates, is cancelled and the baselines
                        // are read again.
                        if (isConnected) {
                            connectJob?.cancel()
                            // Reports traffic deltas since the connection was established.
                            connectJob = GlobalScope.launch {
                                // The counter refresh runs as a child coroutine on IO, so
                                // cancelling connectJob cancels it too.
                                if (VpnSettings.isBlockingConfigured) {
                                    launch(Dispatchers.IO) {
                                        dmCounterUtility.initialUpdateAds()
                                    }
                                }
                                // Example: rx at 10,000 bytes on connect and 15,000 now gives
                                // rxDelta 5,000.
                                rxBytesBase = currentRxBytes()
                                txBytesBase = currentTxBytes()
                                while (isActive) {
                                    val rxDelta = currentRxBytes() - rxBytesBase
                                    val txDelta = currentTxBytes() - txBytesBase
                                    // Arguments go transmit first, then receive.
                                    trafficCallback?.invoke(txDelta, rxDelta)
                                    delay(updateInterval)
                                }
                            }
                        } else {
                            connectJob?.cancel()
                        }
                        // Reconnecting whose detail contains reconnecting, case ignored, becomes
                        // PAUSED, and other Reconnecting becomes CONNECTING. Every other
                        // non-connected state becomes IDLE, so Connecting maps differently here
                        // than in toVpnState.
                        val state = when {
                            isConnected -> VpnState.CONNECTED
                            vpnState is VpnState2.Reconnecting ->
                                if (vpnState.detail.contains("reconnecting", ignoreCase = true)) {
                                    VpnState.PAUSED
                                } else {
                                    VpnState.CONNECTING
                                }
                            else -> VpnState.IDLE
                        }
                        callback.invoke(Pair(state, null))
                    } else {
                        VpnLogger.logError("Unable to listen to VPN State")
                    }
                }
            }
        }

        /**
         * Each method emits one notification built from the provider's VPN config, with the pair's
         * second element passed first. Throws NullPointerException if the config or its VPN config
         * is missing.
         */
        class NotificationConfigProvider : ServiceBinding {

            override fun killSwitchNotification(): Flow<ServiceNotification> =
                flowOf(
                    ServiceNotification(
                        EvroVioProvider.config!!.vpnConfig!!.killSwitchNotification.second,
                        EvroVioProvider.config!!.vpnConfig!!.killSwitchNotification.first
                    )
                )

            override fun networkMonitorNotification(): Flow<ServiceNotification> =
                flowOf(
                    ServiceNotification(
                        EvroVioProvider.config!!.vpnConfig!!.networkMonitorNotification.second,
                        EvroVioProvider.config!!.vpnConfig!!.networkMonitorNotification.first
                    )
                )
        }

        /**
         * Passed to KillSwitchModule.create in initialize; each create call returns a new
         * provider.
         */
        class NotificationProviderFactory : ServiceBindingFactory {
            override fun create(): ServiceBinding = NotificationConfigProvider()
        }

        /**
         * Orders servers by country name.
         */
        class ByCountComparator<T> : Comparator<Location2.Server> {
            override fun compare(a: Location2.Server, b: Location2.Server): Int {
                return compareValues(
                    a.city.country.name,
                    b.city.country.name
                )
            }
        }

        /**
         * Orders servers by city name.
         */
        class ByEntryKeyComparator<T> : Comparator<Location2.Server> {
            override fun compare(a: Location2.Server, b: Location2.Server): Int {
                return compareValues(
                    a.city.name,
                    b.city.name
                )
            }
        }

        /**
         * Invoking the object dispatches a connection trigger event with the AlwaysOn reason
         * through EventBridge.
         */
        object AlwaysOnConnector {
            operator fun invoke() {
                EventBridge.dispatchEvent(
                    VPN.EVT_CONNECTION_TRIGGER(VPN.EVT_CONNECTION_TRIGGER.AutoConnectReason.AlwaysOn)
                )
            }
        }
    }

    /**
     * Called only with non-Success results; Success throws. Loading and UnableToFindServers each
     * map to a fixed ServerError2.
     */
    private fun locationsError(state: VpnConnectionManager.ServersResult): ServerError2 {
        return when (state) {
            is VpnConnectionManager.ServersResult.Success -> throw Exception("?")
            is VpnConnectionManager.ServersResult.Loading -> ServerError2(
                5,
                404,
                404
            )
            is VpnConnectionManager.ServersResult.UnableToFindServers -> ServerError2(
                5,
                500,
                500
            )
        }
    }

    /**
     * Called only with non-Completed results; Completed throws. Offline maps to NoInternet, Reset
     * to TooManyAttempts and Pending to a VpnFailure named InvalidApiKey. ServiceError keeps the
     * server code and wraps the reason in a Throwable.
     */
    private fun loginError(state: AccountRepository.LoginResult): VpnFailure {
        return when (state) {
            is AccountRepository.LoginResult.Completed -> throw Exception("?")

            AccountRepository.LoginResult.Idle,
            AccountRepository.LoginResult.InProgress -> NotConfigured
            AccountRepository.LoginResult.Offline -> NoInternet
            AccountRepository.LoginResult.Started,
            AccountRepository.LoginResult.TimedOut -> NotConfigured
            AccountRepository.LoginResult.Reset -> TooManyAttempts
            is AccountRepository.LoginResult.UnableToLogin -> CallFailedException(
                730,
                state.throwable?.cause,
                state.throwable?.message ?: "UnableToLogin",
                2
            )
            is AccountRepository.LoginResult.ServiceError -> CallFailedException(
                state.code,
                state.reason.run { Throwable(this) },
                "ServiceError",
                2
            )
            AccountRepository.LoginResult.Unverified,
            AccountRepository.LoginResult.Locked,
            AccountRepository.LoginResult.Unauthorized -> ServerNotFound
            AccountRepository.LoginResult.Pending -> VpnFailure("InvalidApiKey")
            AccountRepository.LoginResult.Dismissed,
            AccountRepository.LoginResult.Cancelled -> NotConfigured
            // An expired login is reported the same way as a failed token refresh.
            AccountRepository.LoginResult.Expired -> CallFailedException(
                730,
                Throwable("UnableToRefreshToken"),
                "UnableToRefreshToken",
                2
            )
        }
    }

    /**
     * Called only with non-Connected results; Connected throws. The three transport failures map
     * to TransportError with a per-protocol code and the logged throwable text. Most other states
     * map to fixed VpnFailure objects.
     */
    private fun connectError(state: VpnConnectionManager.ConnectResult): VpnFailure {
        return when (state) {
            VpnConnectionManager.ConnectResult.Connected -> throw Exception("?")
            is VpnConnectionManager.ConnectResult.ConnectToIKEv2Failure -> TransportError(
                723,
                state.throwable.logged().toString()
            )
            is VpnConnectionManager.ConnectResult.ConnectToOpenVpnFailure -> TransportError(
                724,
                state.throwable.logged().toString()
            )
            is VpnConnectionManager.ConnectResult.ConnectToWireGuardFailure -> TransportError(
                725,
                state.throwable.logged().toString()
            )
            is VpnConnectionManager.ConnectResult.AlreadyConnected -> SdkTrafficExceeded
            is VpnConnectionManager.ConnectResult.NoNetwork -> NotConfigured
            is VpnConnectionManager.ConnectResult.VerifyAccountFailure -> NoInternet
            is VpnConnectionManager.ConnectResult.ServiceFailure -> CallFailedException(
                state.code,
                state.reason.run { Throwable(this) }, "ServiceFailure",
                9
            )
            is VpnConnectionManager.ConnectResult.DeviceLimitReached -> DeviceIdFailed("Failed to get the device unique ID.")
            is VpnConnectionManager.ConnectResult.PermissionDenied -> ServersAvailableException
            is VpnConnectionManager.ConnectResult.TunnelClosed -> NotConfigured
            VpnConnectionManager.ConnectResult.ConnectionLost,
            VpnConnectionManager.ConnectResult.Reconnecting,
            VpnConnectionManager.ConnectResult.Suspended -> LocationNotFound
            VpnConnectionManager.ConnectResult.Preparing -> NotConfigured
            VpnConnectionManager.ConnectResult.ProtocolUnsupported -> ServerNotFound
            VpnConnectionManager.ConnectResult.LocationRestricted,
            VpnConnectionManager.ConnectResult.ServerUnavailable,
            VpnConnectionManager.ConnectResult.KeyGenerationFailed -> LocationNotFound
            VpnConnectionManager.ConnectResult.CertificateInvalid -> SdkNotInitialised
            VpnConnectionManager.ConnectResult.TokenExpired -> ServerNotFound
            VpnConnectionManager.ConnectResult.Authorizing -> SdkNotInitialised
            is VpnConnectionManager.ConnectResult.RefreshTokenServiceError -> when (state.code) {
                1001, 1005 -> ServerNotFound
                1099 -> TooManyAttempts
                else -> CallFailedException(
                    state.code,
                    Exception().cause,
                    state.reason ?: "RefreshTokenServiceError",
                    9
                )
            }

            is VpnConnectionManager.ConnectResult.UnableToRefreshToken -> CallFailedException(
                99,
                state.throwable,
                "UnableToRefreshToken",
                9
            )

            VpnConnectionManager.ConnectResult.Timeout -> SdkTrafficExceeded
            is VpnConnectionManager.ConnectResult.InactiveAccount -> SdkUserSuspended
            is VpnConnectionManager.ConnectResult.Suspended -> {
                logWarning("User suspended $state")
                SdkUserSuspended
            }
            VpnConnectionManager.ConnectResult.Cancelled -> TooManyAttempts
            VpnConnectionManager.ConnectResult.NotLoggedIn -> NotLoggedInSdk
        }
    }

    /**
     * Called only with non-Success results; Success throws. Pending maps to NoInternet, an unknown
     * location to TooManyAttempts, and the two error states to CallFailedException carrying the
     * throwable's or service's message.
     */
    private fun fetchIpError(state: VpnConnectionManager.GeoLocationResult): VpnFailure {
        return when (state) {
            is VpnConnectionManager.GeoLocationResult.Success -> throw Exception("?")
            is VpnConnectionManager.GeoLocationResult.GeoLocationPending -> NoInternet
            is VpnConnectionManager.GeoLocationResult.UnableToFetchGeoLocation -> CallFailedException(
                729,
                state.throwable?.cause,
                state.throwable?.message ?: "UnableToFetchGeoLocation",
                28
            )
            is VpnConnectionManager.GeoLocationResult.ServiceError -> CallFailedException(
                728,
                state.message.run { Throwable(this) }, state.message ?: "ServiceError",
                28
            )
            VpnConnectionManager.GeoLocationResult.GeoLocationUnknown -> TooManyAttempts
        }
    }

    /**
     * Called by updateServers only for non-Updated results; Updated throws. Stale maps to
     * NoInternet, NotUpdated to ServerNotFound and Cancelled to a VpnFailure named InvalidApiKey.
     * Pending, Idle, Unchanged and Skipped map to NotConfigured.
     */
    private fun updateServersError(state: VpnConnectionManager.ServersUpdateResult): VpnFailure {
        return when (state) {
            VpnConnectionManager.ServersUpdateResult.Updated -> throw Exception("?")
            VpnConnectionManager.ServersUpdateResult.Pending -> NotConfigured
            VpnConnectionManager.ServersUpdateResult.Stale -> NoInternet
            VpnConnectionManager.ServersUpdateResult.Idle -> NotConfigured
            is VpnConnectionManager.ServersUpdateResult.ServiceError -> CallFailedException(
                state.code,
                state.reason.run { Throwable(this) }, "ServiceError",
                5
            )
            is VpnConnectionManager.ServersUpdateResult.UnableToUpdateServers -> CallFailedException(
                731,
                state.throwable?.cause,
                state.throwable?.message ?: "UnableToUpdateServers",
                5
            )
            VpnConnectionManager.ServersUpdateResult.NotUpdated -> ServerNotFound
            VpnConnectionManager.ServersUpdateResult.Cancelled -> VpnFailure("InvalidApiKey")
            VpnConnectionManager.ServersUpdateResult.Unchanged,
            VpnConnectionManager.ServersUpdateResult.Skipped -> NotConfigured
        }
    }
}
