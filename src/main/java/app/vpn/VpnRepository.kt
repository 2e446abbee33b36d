package app.vpn

import vpn.service.ConnectService
import vpn.service.WlService
import app.state.AvailableTraffic
import app.vpn.model.Credentials
import app.vpn.model.VpnFailure
import app.vpn.model.hasConnectErrorCode39001 as isSubscriptionError
import app.vpn.model.toBasicConnectionOptions
import app.vpn.model.toErrorResponse as toEvrovioResponse
import app.vpn.model.toVpnError
import app.vpn.model.toErrorResponse
import app.log.VpnLogger
import app.log.WifiInfoProvider
import app.log.isWifiConnected
import app.events.EventBridge
import android.net.VpnService
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.FeaturesManager
import com.lantavia.epaassdk.internals.InternalEvroVio
import com.lantavia.epaassdk.vpn.ConnectionOptions
import com.lantavia.epaassdk.vpn.IpInfo
import com.lantavia.epaassdk.vpn.Location
import com.lantavia.epaassdk.vpn.NotificationStatus
import com.lantavia.epaassdk.vpn.RemainingTraffic
import com.lantavia.epaassdk.vpn.ResourceType
import com.lantavia.epaassdk.vpn.VPN
import com.lantavia.epaassdk.vpn.VpnError
import com.lantavia.epaassdk.vpn.VpnState
import com.lantavia.epaassdk.vpn.isConnected
import com.lantavia.epaassdk.vpn.isConnecting
import com.lantavia.epaassdk.vpn.isIdle
import com.lantavia.vpnsdk.data.source.wl.AlwaysOnService
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import vpn.settings.VpnSettings

/**
 * Repository of VPN
 *
 * @property vpnService : An instance of [VpnApi] to call the methods
 */
internal class VpnRepository(@get:JvmName("vpnService") val vpnService: VpnApi, private val settings: VpnSettings) {

    private var state = VpnState.UNKNOWN
    private var trafficStats: Session? = null
    @get:JvmName("vpnState")
    val vpnState: VpnState get() = state

    init {
        // The always-on trigger only requests a connection while idle, so it does not interfere
        // with an ongoing or active connection.
        AlwaysOnService.setTrigger(callback = {
            if (state.isIdle()) {
                EventBridge.forwardPayload(
                    VPN.EVT_CONNECTION_TRIGGER(VPN.EVT_CONNECTION_TRIGGER.AutoConnectReason.AlwaysOn)
                )
            }
        })
    }

    private suspend fun reportDeviceIdToConnect(): VpnFailure? {
        // Only the Connect service reports an anchor device id; other services count as success.
        if (vpnService !is ConnectService) {
            return null
        }

        coroutineContext.ensureActive()
        val anchorDeviceId = vpnService.getAnchorDeviceId()
            ?: return VpnFailure.GeneralError("Could not get anchorDeviceId")

        return VpnAccountManager.reportAnchorDeviceId(anchorDeviceId)
    }

    private fun publishNotification() {
        trafficStats?.let { stats ->
            stats.resetSpeedIfStale()

            if (state == VpnState.CONNECTED) {
                EventBridge.forwardPayload(VPN.EVT_NOTIFICATION_UPDATE(stats.toConnectedStatus()))
            }
        }
    }

    /**
     * Connects the VPN service and, on error, handles it and retries once when allowed.
     *
     * @param options : Options for the connection.
     * @param canRetry : Retry the connection after handling the error
     */
    private suspend fun continueConnectAfterEnable(
        options: ConnectionOptions,
        canRetry: Boolean
    ): VpnFailure? {
        VpnLogger.logInfo("Start continueConnectAfterEnable")
        coroutineContext.ensureActive()

        // Without the "vpn_full" feature the options are reduced to the basic set before
        // connecting.
        val connectionOptions = if (!FeaturesManager.features.contains("vpn_full")) {
            toBasicConnectionOptions(options)
        } else {
            options
        }

        val res = vpnService.connect(connectionOptions)

        return if (res == null) {
            // The tunnel is recorded as connected only when connect returned no error.
            VpnSettings.lastTunnelStateConnected = true
            null
        } else {
            // Without retry, the raw service error is returned and the state goes back to IDLE.
            if (!canRetry) {
                setVpnState(VpnState.IDLE)
                res
            } else {
                val error = handleVpnError(res)
                if (error != null) {
                    setVpnState(VpnState.IDLE)
                    error
                } else {
                    // Retries exactly once. It reuses the already reduced options and skips
                    // enabling, and canRetry = false stops a further retry. The state stays
                    // CONNECTING, so the guard in connect must let this combination pass.
                    connect(connectionOptions, false, true)
                }
            }
        }
    }

    /**
     * Auxiliary function that enables the VPN first, unless skipped, and then connects
     *
     * @param options: The connection options to be used when connecting to the VPN.
     * @param canRetry: A flag indicating whether to retry on error.
     * @param skipEnableVpn A flag to indicate whether to skip enabling the VPN
     * @return VpnFailure? represent the error, returns null if connection successful.
     */

    private suspend fun continueWithEnableConnectVpn(
        options: ConnectionOptions,
        canRetry: Boolean,
        skipEnableVpn: Boolean
    ): VpnFailure? {
        coroutineContext.ensureActive()

        return if (skipEnableVpn) {
            continueConnectAfterEnable(options, canRetry)
        } else {
            // Only the error part matters here; any credentials from enabling are not used on this
            // path.
            val errorWl = enableVpn().second
            if (errorWl != null) {
                setVpnState(VpnState.IDLE)
                errorWl
            } else {
                continueConnectAfterEnable(options, canRetry)
            }
        }
    }

    private suspend fun enableVpn(tokensExpired: Boolean = false): Pair<Credentials?, VpnFailure?> {
        val result = internalEnableVpn(tokensExpired)
        val error = result.second ?: return result

        // A restricted-locale failure is kept only if its locale is not in the allowed list. Both
        // sides are lowercased with Locale.ROOT and trimmed, so case and surrounding spaces do not
        // matter.
        if (error is VpnFailure.RestrictedLocale) {
            // the locale is accepted only when it is in the allowed restricted locales
            val allowedLocales = settings.allowedRestrictedCountries.map {
                it.lowercase(Locale.ROOT).trim()
            }
            if (!allowedLocales.contains(error.supportedCountry.lowercase(Locale.ROOT).trim())) {
                return result
            }
            if (!tokensExpired) {
                // With tokens not expired, an allowed restricted locale is reported as no
                // credentials and no error, so callers treat it as success.
                return Pair(null, null)
            }
            // With expired tokens, enabling is repeated with the restricted-locale check forced
            // off.
            return internalEnableVpn(true, true)
        }

        // Only subscription errors get a retry, and only after the subscription check succeeds.
        // Every other error is returned unchanged.
        if (!error.toEvrovioResponse().error.isSubscriptionError()) {
            return result
        }
        if (!checkSubscription()) {
            return result
        }
        // Subscription retry happens once; its result is returned as is.
        return internalEnableVpn(tokensExpired)
    }

    private fun permanentlyAllow(): Boolean {
        return EvroVioProvider.config?.vpnConfig?.permanentlyAllowRestrictedLocale == true ||
            settings.temporaryAllowRestrictedLocale
    }

    fun onTrafficLimit(limit: Long?) {
        EventBridge.forwardPayload(VPN.EVT_TRAFFIC_LIMIT(limit))
    }

    /**
     * Publishes the traffic update and records the traffic since the last update.
     * For the WL service, disconnects when the available traffic is exceeded.
     *
     * @param bytesUpload: Number of bytes that's been sent to VPN server.
     * @param bytesDownload: Number of bytes that's been received from the VPN server.
     */
    fun onTrafficUpdate(bytesUpload: Long, bytesDownload: Long) {
        EventBridge.forwardPayload(VPN.EVT_TRAFFIC_UPDATED(bytesDownload, bytesUpload))

        if (state.isConnected()) {
            // Totals arrive cumulative, so the delta is taken against the session's stored total.
            // For example, a stored total of 1000 and an incoming 1500 gives 500. Without a
            // session the delta is 0.
            val deltaSent = trafficStats?.totalBytesUpload?.let { bytesUpload - it } ?: 0L

            val deltaReceived = trafficStats?.totalBytesDownload?.let { bytesDownload - it } ?: 0L

            trafficStats?.updateBytes(deltaReceived, deltaSent)

            // Usage accounting and the notification are skipped when nothing changed since the
            // last update.
            if (deltaReceived != 0L || deltaSent != 0L) {
                if (vpnService is WlService) {
                    AvailableTraffic.addUsage(deltaReceived, deltaSent)

                    if (AvailableTraffic.isLimitExceeded()) {
                        // This method is not suspending, so the disconnect is launched in a
                        // separate coroutine and this update does not wait for it.
                        GlobalScope.launch {
                            disconnect()
                        }
                    }
                }

                publishNotification()
            }
        }
    }

    /**
     * Publishes the number of blocked ads and trackers, if any.
     *
     * @param ads: Number of blocked ads
     * @param trackers: Number of blocked trackers
     */
    fun onDataMonitorUpdate(ads: Long, trackers: Long) {
        if (ads > 0 || trackers > 0) {
            EventBridge.forwardPayload(VPN.EVT_DM_UPDATE(ads, trackers))
        }
    }

    fun onDomainScanned(domain: String, resourceType: ResourceType) {
        EventBridge.forwardPayload(VPN.EVT_DOMAIN_SCANNED(domain, resourceType))
    }

    suspend fun refreshTraffic() {
        // The kill switch is stopped only for a connected WL service with blocking configured.
        if (vpnService is WlService && state == VpnState.CONNECTED && settings.isBlockingConfigured) {
            WlService.stopKillSwitch()
        }
    }

    /**
     * Perform a full terminate of VPN Service:
     *  disconnects when connecting or connected, then terminates the service
     *
     *  @return VpnFailure? check for specific errors related
     */
    suspend fun terminate(): VpnFailure? {
        VpnLogger.logInfo("VpnRepository terminate")

        // A connecting or connected tunnel is disconnected before the service is terminated. The
        // disconnect result is not checked.
        if (state.isConnecting() || state.isConnected()) {
            vpnService.disconnect()
        }
        return vpnService.terminate()
    }

    /**
     * Update the state of VPN
     *  @see VpnState
     */
    suspend fun updateVpnState() {
        setVpnState(vpnService.getVpnState())
    }

    /**
     * Forward the internal errors to App
     */
    fun onInternalError(internalVpnError: VpnFailure) {
        EventBridge.forwardPayload(VPN.EVT_ON_ERROR(internalVpnError.toVpnError()))
    }

    fun setVpnState(vpnState: VpnState) {
        // Setting the same state twice does nothing, so no duplicate events are sent and the
        // session is not reset.
        if (vpnState == state) {
            return
        }

        state = vpnState
        EventBridge.forwardPayload(VPN.EVT_STATE_CHANGED(vpnState))

        if (state == VpnState.CONNECTED) {
            // Each transition to CONNECTED starts a fresh session, so traffic totals restart. Any
            // other state drops the session, and later traffic updates then compute zero deltas.
            trafficStats = Session()
            publishNotification()
        } else {
            trafficStats = null
            EventBridge.forwardPayload(VPN.EVT_NOTIFICATION_UPDATE(NotificationStatus.Status(state)))
        }
    }

    fun setVpnStateWithError(vpnState: VpnState, error: VpnFailure?) {
        // When an error is given, only the error is forwarded and the state is left unchanged.
        error?.let {
            EventBridge.forwardPayload(VPN.EVT_ON_ERROR(error.toVpnError()))
        } ?: run {
            setVpnState(vpnState)
        }
    }

    /**
     * Initiates the connection process to the VPN server.
     *
     * @param options: The connection options to be used when connecting to the VPN.
     * @param canRetry: A flag indicating whether to retry on error.
     * @param skipEnableVpn: A flag to indicate whether to skip enabling the VPN
     * @return VpnFailure? represent the error, returns null if connection successful.
     * @see VpnState
     */
    suspend fun connect(
        options: ConnectionOptions,
        canRetry: Boolean,
        skipEnableVpn: Boolean
    ): VpnFailure? {
        VpnLogger.logInfo("Start connect with $options")

        // An active connection attempt rejects a new connect. Only the internal retry gets
        // through, because it passes canRetry = false and skipEnableVpn = true, which makes the
        // condition false while the state is still CONNECTING.
        if (getVpnState().isConnecting() && (canRetry || !skipEnableVpn)) {
            return VpnFailure.SdkNotInitialised
        }

        if (VpnSettings.prepareContext) {
            // Without a context no permission intent can be obtained, and the permission check is
            // passed.
            val intent = EvroVioProvider.context?.let { VpnService.prepare(it) }
            if (intent != null) {
                return VpnFailure.VpnProfilePermissionException
            }
        }

        // The WL traffic limit is checked before entering CONNECTING, so a rejected attempt emits
        // no state change.
        if (vpnService is WlService && isWifiConnected(FeaturesManager)) {
            // An expired allowance is reset first, so an old limit does not block a new period.
            AvailableTraffic.resetIfExpired()

            if (AvailableTraffic.isLimitExceeded()) {
                return VpnFailure.SdkTrafficExceeded
            }
        }

        setVpnState(VpnState.CONNECTING)

        // The device id is reported at most once. The flag is set only after a successful report,
        // so a failure is retried on the next connect.
        if (!VpnSettings.deviceIdReportedToConnect && vpnService.isVpnEnabled()) {
            val reportError = reportDeviceIdToConnect()
            if (reportError != null) {
                setVpnState(VpnState.IDLE)
                return reportError
            }
            settings.deviceIdReportedToConnect = true
        }

        val vpnError = continueWithEnableConnectVpn(options, canRetry, skipEnableVpn)
        if (vpnError != null) {
            setVpnState(VpnState.IDLE)
        }
        return vpnError
    }

    /**
     * Disconnect from the VPN server.
     *
     * @return VpnFailure?: An error object if the disconnection is unsuccessful, otherwise null.
     */
    suspend fun disconnect(): VpnFailure? {
        val evrovio = EvroVioProvider.context

        evrovio?.let {
            val scanResult = WifiInfoProvider.findCurrentScanResult(it)
            // The last-network value is updated before disconnecting, whenever a context exists.
            VpnSettings.lastSSID = WifiInfoProvider.getBssid(it) + scanResult?.SSID
        }

        // DISCONNECTING is published only for WL, and only from a connected state.
        if (vpnService is WlService && getVpnState().isConnected()) {
            setVpnState(VpnState.DISCONNECTING)
        }

        if (vpnService is WlService && VpnSettings.isBlockingConfigured) {
            WlService.stopKillSwitch()
        }

        // The traffic-exceeded error is sent before the disconnect, so the app learns the reason
        // first.
        if (vpnService is WlService && AvailableTraffic.isLimitExceeded()) {
            EventBridge.forwardPayload(VPN.EVT_ON_ERROR(VpnError.SdkTrafficExceeded))
        }

        val res = vpnService.disconnect()

        // The last-tunnel flag is cleared only when the disconnect succeeded.
        return res?.let {
            it
        } ?: run {
            VpnSettings.lastTunnelStateConnected = false
            null
        }
    }

    suspend fun fetchIp(): Pair<IpInfo?, VpnFailure?> {
        VpnLogger.logInfo("Started fetch ip")
        val result = vpnService.getIpInfo()
        val (info, error) = result
        if (info != null) {
            val (ip, country) = info
            VpnLogger.logInfo("Finished fetch ip with ip=$ip country=$country")
        } else {
            VpnLogger.logInfo("Finished fetch ip with error $error")
        }
        return result
    }

    /**
     * Get the available locations to connect to.
     * On error, handles it and retries once when allowed.
     *
     * @return The list of available locations, or the error.
     */
    suspend fun getLocations(canRetry: Boolean): Pair<List<Location>?, VpnFailure?> {
        val res = vpnService.getVirtualLocations()
        // A null error returns the locations. A handled error retries once with canRetry = false.
        return res.second?.let {
            if (!canRetry) {
                res
            } else {
                val error = handleVpnError(it)

                error?.let { e ->
                    Pair(null, e)
                } ?: run {
                    getLocations(canRetry = false)
                }
            }
        } ?: run {
            Pair(res.first, null)
        }
    }

    /**
     * Get RemainingTraffic for VPN service.
     * On error, handles it and retries once when allowed.
     *
     * @return the RemainingTraffic, or the error
     */
    suspend fun getRemainingTraffic(canRetry: Boolean): Pair<RemainingTraffic?, VpnFailure?> {
        val responseGetToken = vpnService.getRemainingTraffic()
        val error = responseGetToken.second
        // Without retry or without an error, the response is returned as received.
        if (!canRetry || error == null) {
            return responseGetToken
        }
        val errorHandled = handleVpnError(error)
        return if (errorHandled == null) {
            getRemainingTraffic(false)
        } else {
            Pair(null, errorHandled)
        }
    }

    fun getVpnState(): VpnState {
        return state
    }

    fun getVpnService(): VpnApi {
        return vpnService
    }

    private suspend fun handleVpnError(error: VpnFailure): VpnFailure? {
        VpnLogger.logInfo("Start handleVpnError with $error")

        return when {
            // Login-related errors are answered by a forced login. A null result means the caller
            // may retry the original call.
            error is VpnFailure.NotLoggedInSdk ||
                error == VpnFailure.NotConfigured ||
                error == VpnFailure.AuthorizedError -> {
                coroutineContext.ensureActive()
                val result = login(true)
                coroutineContext.ensureActive()
                result
            }
            // Traffic-exceeded errors are always returned unchanged. The local WL usage is only
            // resynchronised when it does not yet see the limit as exceeded.
            error is VpnFailure.SdkTrafficExceeded ->
                if (vpnService is WlService && !AvailableTraffic.isLimitExceeded()) {
                    AvailableTraffic.syncUsage()
                    error
                } else {
                    error
                }
            else -> error
        }
    }

    private suspend fun checkSubscription(): Boolean {
        return suspendCancellableCoroutine { continuation ->
            InternalEvroVio.checkSubscription(
                true, EvroVioProvider.appId.orEmpty(), SubscriptionCallback(continuation)
            )
        }
    }

    private suspend fun internalEnableVpn(
        tokensExpired: Boolean = false, forceIgnoreRestrictedLocale: Boolean = false
    ): Pair<Credentials?, VpnFailure?> {
        // The temporary allowance is consumed here. Once any allowance applies, the temporary flag
        // is cleared, so a later enable needs it set again.
        val permanentlyAllow = permanentlyAllow() || forceIgnoreRestrictedLocale
        if (permanentlyAllow) {
            VpnSettings.temporaryAllowRestrictedLocale = false
        }

        if (vpnService is ConnectService) {
            // Connect-type services return no credentials; only the WL path yields them.
            return Pair(null, VpnAccountManager.enableConnectVpn(permanentlyAllow))
        }
        if (vpnService !is WlService) {
            return Pair(null, VpnFailure.InvalidVpnService)
        }
        val (credentials, error) = VpnAccountManager.enableVelviVia(permanentlyAllow, tokensExpired)
        if (error == null) {
            // Callbacks are cleared only after a successful WL enable. On failure the registered
            // callbacks are left as they were.
            WlService.clearCallbacks()
        }
        return Pair(credentials, error)
    }

    suspend fun login(forceLoginSdk: Boolean = false): VpnFailure? {
        coroutineContext.ensureActive()

        // refresh tokens and get credentials
        val (credentials, error) = enableVpn(true)
        if (error != null) {
            return error
        }

        coroutineContext.ensureActive()
        // Login is needed when the service is not logged in or when a login is forced.
        val needsLogin = !(vpnService.isVpnEnabled() && !forceLoginSdk)

        if (vpnService is ConnectService) {
            // Read before logging in, so the report below depends on the flag as it was at entry.
            val deviceIdReportedToConnect = settings.deviceIdReportedToConnect
            coroutineContext.ensureActive()

            if (needsLogin) {
                val (tokens, loginError) = VpnAccountManager.requestOAuthTokens(settings.getLoginToken())
                if (loginError != null || tokens == null) {
                    return loginError
                }
                settings.oAuthToken = tokens.first
                settings.oAuthRefreshToken = tokens.second

                coroutineContext.ensureActive()
                val connectError = vpnService.login(tokens.first)
                if (connectError != null) {
                    return connectError
                }
            }

            // report device id to connect
            if (!deviceIdReportedToConnect) {
                coroutineContext.ensureActive()
                val reportError = reportDeviceIdToConnect()
                if (reportError == null) {
                    settings.deviceIdReportedToConnect = true
                }
                if (reportError != null) {
                    return reportError
                }
            }
        }

        if (vpnService !is WlService || !needsLogin) {
            return null
        }

        // A null result from applying credentials means success. Without a forced login, an error
        // goes through handleVpnError, which can trigger one forced login.
        val wlError = vpnService.login(credentials!!) ?: return null
        return if (forceLoginSdk) wlError else handleVpnError(wlError)
    }

    private class SubscriptionCallback(private val continuation: CancellableContinuation<Boolean>) :
        (EvroVioResponse<*, *>) -> Unit {
        override fun invoke(response: EvroVioResponse<*, *>) {
            // Only a Success response counts as a valid subscription; every other response resumes
            // with false.
            continuation.resume(response is EvroVioResponse.Success<*>)
        }

    }
}
