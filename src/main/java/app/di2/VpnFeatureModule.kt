package app.di2

import account.VpnAccountImpl as AccountImpl
import account.AccountRepository
import android.app.Application
import app.config.SdkConfiguration
import app.connect.result.AccountState
import app.connect.result.ConnectionInteractor
import app.connect.result.Connector
import app.connect.result.EventBus
import app.connect.result.IKEv2ConnectInteractor
import app.connect.result.MultihopOpenVpnConnectInteractor
import app.connect.result.NetworkState
import app.connect.result.ProtocolState
import app.connect.result.RegionState
import app.connect.result.ServerState
import app.connect.result.StateSource
import app.geolocation.GeoLocationUseCase
import app.interactor.server.FindServers
import app.interactor.server.ServersLocationRefresher
import app.interactor.server.ServersLocationUpdater
import app.interactor.server.UpdateServers
import app.interactor.user.AccountMetadataWriter
import app.interactor.user.ClearAccountMetadataInteractor
import app.interactor.user.CreateAccountInteractor
import app.interactor.user.UserAccountSource as GetAccountInfoInteractor
import app.interactor.user.GetAccountMetadataInteractor
import app.interactor.user.GetUserSessionInteractor
import app.interactor.user.ImportUserSessionInteractor
import app.login.LoginInteractor
import app.login.LoginWithRefreshTokenInteractor
import app.login.LogoutInteractor
import app.login.RefreshTokenInteractor
import app.vpn.service.VpnConnectionImpl
import app.vpn.service.VpnConnectionManager
import app.vpn3.VpnManager2
import app.vpn3.VpnManagerImpl
import app.vpn.state.StateMonitor
import monitor.StateMonitorImpl
import app.auth.AuthStore

/**
 * Plain factory: each provide call builds a new instance. Any sharing or scoping is up to the
 * caller that invokes these methods.
 */
class VpnFeatureModule(val application: Application, val sdkConfiguration: SdkConfiguration) {

    /**
     * Builds the account facade from eleven interactors and holds no state of its own.
     * Internal as LogoutInteractor is; the factories (Java) call it by this name.
     */
    @JvmName("provideAccountManager")
    internal fun provideAccountManager(
        loginInteractor: LoginInteractor,
        logoutInteractor: LogoutInteractor,
        getUserSessionInteractor: GetUserSessionInteractor,
        refreshTokenInteractor: RefreshTokenInteractor,
        getAccountInfoInteractor: GetAccountInfoInteractor,
        importUserSessionInteractor: ImportUserSessionInteractor,
        createAccountInteractor: CreateAccountInteractor,
        loginWithRefreshTokenInteractor: LoginWithRefreshTokenInteractor,
        getAccountMetadataInteractor: GetAccountMetadataInteractor,
        clearAccountMetadataInteractor: ClearAccountMetadataInteractor,
        putAccountMetadataInteractor: AccountMetadataWriter
    ): AccountRepository {
        // One argument name differs from the parameter name: getAccountInfoInteractor goes to
        // getUserAccountInteractor. Wiring follows these named arguments, not the names alone.
        return AccountImpl(
            loginInteractor = loginInteractor,
            logoutInteractor = logoutInteractor,
            getUserSessionInteractor = getUserSessionInteractor,
            refreshTokenInteractor = refreshTokenInteractor,
            getUserAccountInteractor = getAccountInfoInteractor,
            importUserSessionInteractor = importUserSessionInteractor,
            createAccountInteractor = createAccountInteractor,
            loginWithRefreshTokenInteractor = loginWithRefreshTokenInteractor,
            getAccountMetadataInteractor = getAccountMetadataInteractor,
            clearAccountMetadataInteractor = clearAccountMetadataInteractor,
            putAccountMetadataInteractor = putAccountMetadataInteractor
        )
    }

    /**
     * Each parameter name matches the VpnConnectionImpl argument it feeds. Its declared type comes
     * from the imported types, so swapping a type here changes what gets injected under that name.
     */
    fun provideVpnManager(
        geoLocationInteractor: GeoLocationUseCase,
        findServersInteractor: FindServers,
        findCitiesInteractor: ServersLocationUpdater,
        findCountriesInteractor: ServersLocationRefresher,
        updateServersInteractor: UpdateServers,
        disconnectFromVpnInteractor: EventBus,
        observeVpnStateInteractor: AuthStore,
        getConnectionInfoInteractor: NetworkState,
        connectWithWireGuardInteractor: ConnectionInteractor,
        connectWithOpenVpnInteractor: Connector,
        connectWithIKEv2Interactor: AccountState,
        prepareThreatProtectionInteractor: RegionState,
        locationRequestToLocationInteractor: ServerState,
        getOpenVpnAvailablePortsInteractor: ProtocolState,
        connectWithMultihopWireGuardInteractor: MultihopOpenVpnConnectInteractor,
        connectWithMultihopOpenVpnInteractor: IKEv2ConnectInteractor
    ): VpnConnectionManager {
        // All arguments are named, so reordering parameters cannot misroute them. Only renaming a
        // parameter or argument can.
        return VpnConnectionImpl(
            geoLocationInteractor = geoLocationInteractor,
            findServersInteractor = findServersInteractor,
            findCitiesInteractor = findCitiesInteractor,
            findCountriesInteractor = findCountriesInteractor,
            updateServersInteractor = updateServersInteractor,
            disconnectFromVpnInteractor = disconnectFromVpnInteractor,
            observeVpnStateInteractor = observeVpnStateInteractor,
            getConnectionInfoInteractor = getConnectionInfoInteractor,
            connectWithWireGuardInteractor = connectWithWireGuardInteractor,
            connectWithOpenVpnInteractor = connectWithOpenVpnInteractor,
            connectWithIKEv2Interactor = connectWithIKEv2Interactor,
            prepareThreatProtectionInteractor = prepareThreatProtectionInteractor,
            locationRequestToLocationInteractor = locationRequestToLocationInteractor,
            getOpenVpnAvailablePortsInteractor = getOpenVpnAvailablePortsInteractor,
            connectWithMultihopOpenVpnInteractor = connectWithMultihopOpenVpnInteractor,
            connectWithMultihopWireGuardInteractor = connectWithMultihopWireGuardInteractor
        )
    }

    /**
     * Wraps the given StateSource in a monitor. Every call returns a new monitor over the same
     * source.
     */
    fun provideListenResetManager(listenResetContract: StateSource): StateMonitor {
        return StateMonitorImpl(listenResetContract)
    }

    /**
     * Builds a new VpnManagerImpl on each call. Callers that need one shared manager must reuse
     * the result rather than call this again.
     */
    fun provideVpnApi(): VpnManager2 {
        return VpnManagerImpl(application)
    }
}
