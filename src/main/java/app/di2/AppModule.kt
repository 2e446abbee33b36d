/*
 * Wires the account, login, server-location, geolocation and VPN-connection layers by turning
 * collaborators into concrete implementations that are returned as their interfaces. Each provider
 * method calls exactly one constructor with its parameters, except the geolocation provider, which
 * chooses between two implementations based on SdkConfiguration. Whatever invokes these methods
 * must build the shared pieces in dependency order: DeviceInfoProvider feeds
 * LoginDomainInteractor, which feeds TokenRefresher, and TokenRefresher then feeds
 * UpdateResultSource, the account interactors, the server-list updater and four of the five VPN
 * connectors. Every call constructs a fresh object, so sharing one TokenRefresher or repository
 * across consumers depends on the caller reusing the returned instance.
 */
package app.di2

import app.account.BestServerProvider
import app.account.CountryFirstObtainBestServerDomainInteractor as CountryFirstBestServerInteractor
import app.account.DeviceInfoProvider
import app.account.DeviceUniqueIdInteractor
import app.account.DnsListProvider
import app.account.DnsListInteractor as DnsListProviderImpl
import app.account.LoginDomainInteractor
import app.account.LoginDomainInteractor2
import app.account.TokenRefresher
import app.account.TokenRefreshInteractor as TokenRefresherImpl
import app.account.UpdateAccountInteractor
import app.account.UpdateResultSource
import app.account.UpdateExternalConfigurationDomainInteractor as UpdateResultSourceImpl
import app.account.UserAccountProvider
import app.auth.AuthStore
import app.auth.AuthStoreImpl
import app.config.IpGeoOption
import app.config.SdkConfiguration
import app.connect.result.AccountState
import app.connect.result.Connector
import app.connect.result.ConnectWithIkev2Interactor
import app.connect.result.ConnectWithOpenVpnInteractor
import app.connect.result.ConnectWithWireGuardInteractor
import app.connect.result.ConnectionInteractor
import app.connect.result.EventBus
import app.connect.result.IKEv2ConnectInteractor
import app.connect.result.ListenResetStateSource
import app.connect.result.MultihopIkev2ConnectInteractor
import app.connect.result.MultihopOpenVpnConnectInteractor
import app.connect.result.MultihopVpnConnectInteractor
import app.connect.result.NetworkState
import app.connect.result.NetworkStateImpl
import app.connect.result.ProtocolState
import app.connect.result.ProtocolStateImpl
import app.connect.result.RegionState
import app.connect.result.RegionStateImpl
import app.connect.result.ServerState
import app.connect.result.ServerStateImpl
import app.connect.result.StateSource
import app.connect.result.VpnStateEventBus
import app.geolocation.GeoLocationUseCase
import app.geolocation.GetGeoLocationCompatibilityInteractor
import app.geolocation.GetGeoLocationInteractor
import app.interactor.server.FindServers
import app.interactor.server.FindServersInteractor as FindServersImpl
import app.interactor.server.ServersLocationRefresher
import app.interactor.server.ServersLocationRefresherImpl
import app.interactor.server.ServersLocationUpdater
import app.interactor.server.ServersLocationUpdaterImpl
import app.interactor.server.UpdateServers
import app.interactor.server.UpdateServersInteractor
import app.interactor.user.AccountMetadataWriter
import app.interactor.user.ClearAccountMetadataInteractor
import app.interactor.user.LogoutInteractor as ClearAccountMetadataInteractorImpl
import app.interactor.user.CreateAccountInteractor
import app.interactor.user.DeviceIdInteractor
import app.interactor.user.GetAccountMetadataInteractor
import app.interactor.user.GetUserAccountInteractor
import app.interactor.user.GetUserSessionInteractor
import app.interactor.user.ImportUserSessionInteractor
import app.interactor.user.LoginInteractor as ImportUserSessionInteractorImpl
import app.interactor.user.PutAccountMetadataInteractor
import app.interactor.user.SessionCleanerInteractor
import app.interactor.user.TokenRefreshInteractor
import app.interactor.user.UserAccountSource
import app.login.LogoutInteractor as AccountLogoutInteractor
import app.login.LoginContract as LoginInteractor
import app.login.LoginInteractor as LoginInteractorImpl
import app.login.LoginWithRefreshTokenInteractor
import app.login.LoginWithTokenInteractor
import app.login.LogoutInteractorContract as LogoutInteractor
import app.login.RefreshTokenInteractor
import app.login.SessionRefresher as RefreshTokenInteractorImpl
import app.repository.ActiveUserSessionRepository
import app.repository.ApiConfigurationRepository
import app.repository.ConnectionInfoRepository
import app.repository.ConnectionStore
import app.repository.CredentialsRepository
import app.repository.DeviceUniqueIdRepository
import app.repository.SessionRepository
import domain.location.ExitCityLocator
import domain.location.LocationLocator
import domain.location.LocationRequestInteractor
import domain.location.MultihopSetupDomainInteractor
import domain.location.VpnSetupSource
import domain.location.SetupVpnDomainInteractor as VpnSetupSourceImpl
import javax.inject.Named
import vpn.api.AccessTokenService
import vpn.api.AccountService
import vpn.api.ApiConfigService
import vpn.api.AuthTokenService
import vpn.api.ConnectionStatusService
import vpn.api.DeviceInfoService
import vpn.api.ServerListService
import vpn.api.VpnConnectionService
import vpn.api.VpnStateService2

/**
 * Holds no fields. Every method is an expression body that returns a newly constructed
 * implementation, so nothing built here is cached or reused by the module itself.
 */
internal class AppModule {

    /**
     * Binds the logout contract, imported under the alias LogoutInteractor, to
     * app.login.LogoutInteractor, which is imported as AccountLogoutInteractor. The five arguments
     * are passed positionally in the same order as the parameters, and all five have distinct
     * types.
     */
    fun provideAccountDataSource(
        userCredentialsRepository: CredentialsRepository,
        userSessionRepository: ActiveUserSessionRepository,
        deviceUniqueIdRepository: DeviceUniqueIdRepository,
        accountGateway: AccountService,
        apiConfigurationRepository: ApiConfigurationRepository,
    ): LogoutInteractor =
        AccountLogoutInteractor(
            userCredentialsRepository,
            userSessionRepository,
            deviceUniqueIdRepository,
            accountGateway,
            apiConfigurationRepository,
        )

    /**
     * Builds the ExitCityLocator as a MultihopSetupDomainInteractor. The BestServerProvider and
     * LocationLocator must already exist, which means provideObtainBestServerInteractor and
     * provideLocationRequestInteractor run first. Both multihop connector providers below take the
     * returned locator.
     */
    fun provideLocationBestServerInteractor(
        obtainBestServerDomainInteractor: BestServerProvider,
        locationRequestToLocationDomainInteractor: LocationLocator,
    ): ExitCityLocator =
        MultihopSetupDomainInteractor(
            obtainBestServerDomainInteractor,
            locationRequestToLocationDomainInteractor
        )

    /**
     * Binds AuthStore to AuthStoreImpl, built over the VpnStateService2 gateway.
     */
    fun provideAuthStore(externalVpnStateGateway: VpnStateService2): AuthStore =
        AuthStoreImpl(externalVpnStateGateway)


    /**
     * Binds BestServerProvider to the class imported as CountryFirstBestServerInteractor. Its
     * first argument is an AuthTokenService, even though the parameter is named
     * geoLocationGateway. The IKEv2, OpenVPN and WireGuard single-hop connectors and the
     * ExitCityLocator all consume this provider.
     */
    fun provideObtainBestServerInteractor(
        geoLocationGateway: AuthTokenService,
        locationsRepository: ConnectionStore,
        activeUserSessionRepository: ActiveUserSessionRepository,
    ): BestServerProvider = CountryFirstBestServerInteractor(
        geoLocationGateway,
        locationsRepository,
        activeUserSessionRepository
    )

    /**
     * RegionStateImpl needs an UpdateResultSource, so it depends indirectly on the TokenRefresher
     * chain and can only be built after provideUpdateExternalConfigurationInteractor.
     */
    fun provideApiConfigurationUpdater(
        apiConfigurationRepository: ApiConfigurationRepository,
        updateExternalConfigurationDomainInteractor: UpdateResultSource
    ): RegionState =
        RegionStateImpl(apiConfigurationRepository, updateExternalConfigurationDomainInteractor)


    /**
     * Binds AccountMetadataWriter to PutAccountMetadataInteractor. The same trio of
     * AccountService, ActiveUserSessionRepository and TokenRefresher is also taken by
     * provideUpdateAccountInteractor, provideAccountRefreshHandler and
     * provideAccountSessionHandler.
     */
    fun provideRefreshTokenSessionHandler(
        accountGateway: AccountService,
        userSessionRepository: ActiveUserSessionRepository,
        refreshTokenDomainInteractor: TokenRefresher,
    ): AccountMetadataWriter =
        PutAccountMetadataInteractor(
            accountGateway,
            userSessionRepository,
            refreshTokenDomainInteractor
        )

    /**
     * TokenRefresher is the hub of this graph, consumed by ten other providers here. It needs a
     * LoginDomainInteractor from provideLoginInteractor, which in turn needs a DeviceInfoProvider.
     * None of those upstream providers take a TokenRefresher, so the chain has no cycle. The
     * implementation is app.account.TokenRefreshInteractor, imported as TokenRefresherImpl.
     */
    fun provideRefreshTokenInteractor(
        loginDomainInteractor: LoginDomainInteractor,
        userSessionRepository: ActiveUserSessionRepository,
        userCredentialsRepository: CredentialsRepository,
        accountGateway: AccountService,
        apiConfigurationRepository: ApiConfigurationRepository,
    ): TokenRefresher = TokenRefresherImpl(
        loginDomainInteractor,
        userSessionRepository,
        userCredentialsRepository,
        accountGateway,
        apiConfigurationRepository
    )

    /**
     * Binds app.login.RefreshTokenInteractor to app.login.SessionRefresher, which is imported as
     * RefreshTokenInteractorImpl. It combines a TokenRefresher with an UpdateResultSource, and
     * both must be built before this call.
     */
    fun provideExternalConfigurationUpdater(
        refreshTokenDomainInteractor: TokenRefresher,
        updateExternalConfigurationDomainContract: UpdateResultSource
    ): RefreshTokenInteractor = RefreshTokenInteractorImpl(
        refreshTokenDomainInteractor,
        updateExternalConfigurationDomainContract
    )

    /**
     * Builds VpnSetupSource as the class imported as VpnSetupSourceImpl
     * (SetupVpnDomainInteractor). It takes an AccessTokenService under the name
     * sdkConfigurationGateway and the DnsListProvider from provideGetDnsListInteractor. All five
     * connector providers take the result.
     */
    fun provideSetupVpnInteractor(
        userSessionRepository: ActiveUserSessionRepository,
        userCredentialsRepository: CredentialsRepository,
        sdkConfigurationGateway: AccessTokenService,
        getDnsListDomainInteractor: DnsListProvider,
    ): VpnSetupSource =
        VpnSetupSourceImpl(
            userSessionRepository,
            userCredentialsRepository,
            sdkConfigurationGateway,
            getDnsListDomainInteractor,
        )

    /**
     * Binds UserAccountProvider to UpdateAccountInteractor. Every connector provider in this
     * module takes the resulting instance, so it must exist before any connector is built.
     */
    fun provideUpdateAccountInteractor(
        accountGateway: AccountService,
        activeUserSessionRepository: ActiveUserSessionRepository,
        refreshTokenDomainInteractor: TokenRefresher
    ): UserAccountProvider = UpdateAccountInteractor(
        accountGateway,
        activeUserSessionRepository,
        refreshTokenDomainInteractor
    )

    /**
     * Binds UpdateResultSource to the class imported as UpdateResultSourceImpl
     * (UpdateExternalConfigurationDomainInteractor). Four providers consume it: RegionState,
     * RefreshTokenInteractor, LoginInteractor and LoginWithRefreshTokenInteractor.
     */
    fun provideUpdateExternalConfigurationInteractor(
        externalConfigurationGateway: ApiConfigService,
        apiConfigurationRepository: ApiConfigurationRepository,
        userSessionRepository: ActiveUserSessionRepository,
        refreshTokenDomainInteractor: TokenRefresher,
    ): UpdateResultSource = UpdateResultSourceImpl(
        externalConfigurationGateway,
        apiConfigurationRepository,
        userSessionRepository,
        refreshTokenDomainInteractor
    )

    /**
     * Builds UpdateServers from five dependencies of distinct types, including ServerListService.
     * It is the only provider here that combines that service with a TokenRefresher.
     */
    fun provideServerListProvider(
        activeUserSessionRepository: ActiveUserSessionRepository,
        serversGateway: ServerListService,
        locationsRepository: ConnectionStore,
        refreshTokenDomainInteractor: TokenRefresher,
        apiConfigurationRepository: ApiConfigurationRepository
    ): UpdateServers = UpdateServersInteractor(
        activeUserSessionRepository,
        serversGateway,
        locationsRepository,
        refreshTokenDomainInteractor,
        apiConfigurationRepository
    )

    /**
     * Binds ClearAccountMetadataInteractor to app.interactor.user.LogoutInteractor, imported as
     * ClearAccountMetadataInteractorImpl. This class is separate from the app.login logout
     * implementation that provideAccountDataSource returns.
     */
    fun provideAccountRefreshHandler(
        accountGateway: AccountService,
        userSessionRepository: ActiveUserSessionRepository,
        refreshTokenDomainInteractor: TokenRefresher,
    ): ClearAccountMetadataInteractor =
        ClearAccountMetadataInteractorImpl(
            accountGateway,
            userSessionRepository,
            refreshTokenDomainInteractor
        )

    /**
     * Builds the single-hop IKEv2 connector and exposes it as AccountState. Its eight arguments
     * are passed in parameter order. It resolves the server through BestServerProvider directly,
     * unlike the multihop variants.
     */
    fun provideVpnConnectionHandler(
        vpnConnectionGateway: VpnConnectionService,
        setupVpnDomainInteractor: VpnSetupSource,
        connectionInfoRepository: ConnectionInfoRepository,
        externalVpnStateGateway: VpnStateService2,
        obtainBestServerDomainInteractor: BestServerProvider,
        refreshTokenDomainInteractor: TokenRefresher,
        updateAccountDomainInteractor: UserAccountProvider,
        activeUserSessionRepository: ActiveUserSessionRepository,
    ): AccountState = ConnectWithIkev2Interactor(
        vpnConnectionGateway,
        setupVpnDomainInteractor,
        connectionInfoRepository,
        externalVpnStateGateway,
        obtainBestServerDomainInteractor,
        refreshTokenDomainInteractor,
        updateAccountDomainInteractor,
        activeUserSessionRepository
    )

    /**
     * The multihop IKEv2 connector takes no BestServerProvider of its own and relies on the
     * ExitCityLocator instead. Compared with the single-hop connector, it also takes
     * ApiConfigurationRepository and ConnectionStore.
     */
    fun provideMultihopConnectionHandler(
        multihopSetupDomainInteractor: ExitCityLocator,
        apiConfigurationRepository: ApiConfigurationRepository,
        serversLocationRepository: ConnectionStore,
        externalVpnStateGateway: VpnStateService2,
        vpnConnectionGateway: VpnConnectionService,
        setupVpnDomainInteractor: VpnSetupSource,
        connectionInfoRepository: ConnectionInfoRepository,
        refreshTokenDomainInteractor: TokenRefresher,
        updateAccountDomainInteractor: UserAccountProvider,
        activeUserSessionRepository: ActiveUserSessionRepository,
    ): IKEv2ConnectInteractor =
        MultihopIkev2ConnectInteractor(
            multihopSetupDomainInteractor,
            apiConfigurationRepository,
            serversLocationRepository,
            externalVpnStateGateway,
            vpnConnectionGateway,
            setupVpnDomainInteractor,
            connectionInfoRepository,
            refreshTokenDomainInteractor,
            updateAccountDomainInteractor,
            activeUserSessionRepository
        )

    /**
     * Exposes MultihopVpnConnectInteractor as MultihopOpenVpnConnectInteractor. It takes the same
     * set as the multihop IKEv2 provider plus a DeviceInfoProvider, with its eleven arguments
     * forwarded in declaration order.
     */
    fun provideMultihopVpnConnectionHandler(
        multihopSetupDomainInteractor: ExitCityLocator,
        vpnConnectionGateway: VpnConnectionService,
        getDeviceUniqueIdDomainInteractor: DeviceInfoProvider,
        externalVpnStateGateway: VpnStateService2,
        connectionInfoRepository: ConnectionInfoRepository,
        setupVpnDomainInteractor: VpnSetupSource,
        apiConfigurationRepository: ApiConfigurationRepository,
        serversLocationRepository: ConnectionStore,
        refreshTokenDomainInteractor: TokenRefresher,
        updateAccountDomainInteractor: UserAccountProvider,
        activeUserSessionRepository: ActiveUserSessionRepository,
    ): MultihopOpenVpnConnectInteractor =
        MultihopVpnConnectInteractor(
            multihopSetupDomainInteractor,
            vpnConnectionGateway,
            getDeviceUniqueIdDomainInteractor,
            externalVpnStateGateway,
            connectionInfoRepository,
            setupVpnDomainInteractor,
            apiConfigurationRepository,
            serversLocationRepository,
            refreshTokenDomainInteractor,
            updateAccountDomainInteractor,
            activeUserSessionRepository
        )

    /**
     * Binds Connector to ConnectWithOpenVpnInteractor. Unlike the IKEv2 and
     * WireGuard connectors, it receives no TokenRefresher or ActiveUserSessionRepository.
     */
    fun provideConnectWithOpenVpnInteractor(
        vpnConnectionGateway: VpnConnectionService,
        setupVpnDomainInteractor: VpnSetupSource,
        connectionInfoRepository: ConnectionInfoRepository,
        obtainBestServerDomainInteractor: BestServerProvider,
        updateAccountDomainInteractor: UserAccountProvider,
        externalVpnStateGateway: VpnStateService2,
    ): Connector = ConnectWithOpenVpnInteractor(
        vpnConnectionGateway,
        setupVpnDomainInteractor,
        connectionInfoRepository,
        obtainBestServerDomainInteractor,
        updateAccountDomainInteractor,
        externalVpnStateGateway
    )

    /**
     * Binds ConnectionInteractor to ConnectWithWireGuardInteractor. It is
     * the only single-hop connector that also takes DeviceInfoProvider and
     * ApiConfigurationRepository.
     */
    fun provideConnectWithWireGuardInteractor(
        vpnConnectionGateway: VpnConnectionService,
        getDeviceUniqueIdDomainInteractor: DeviceInfoProvider,
        externalVpnStateGateway: VpnStateService2,
        connectionInfoRepository: ConnectionInfoRepository,
        setupVpnDomainInteractor: VpnSetupSource,
        apiConfigurationRepository: ApiConfigurationRepository,
        obtainBestServerDomainInteractor: BestServerProvider,
        refreshTokenDomainInteractor: TokenRefresher,
        updateAccountDomainInteractor: UserAccountProvider,
        activeUserSessionRepository: ActiveUserSessionRepository,
    ): ConnectionInteractor = ConnectWithWireGuardInteractor(
        vpnConnectionGateway,
        getDeviceUniqueIdDomainInteractor,
        externalVpnStateGateway,
        connectionInfoRepository,
        setupVpnDomainInteractor,
        apiConfigurationRepository,
        obtainBestServerDomainInteractor,
        refreshTokenDomainInteractor,
        updateAccountDomainInteractor,
        activeUserSessionRepository
    )

    /**
     * Binds CreateAccountInteractor to DeviceIdInteractor, which pairs AccountService with the
     * DeviceInfoProvider. That provider must be built first.
     */
    fun provideDeviceAccountInteractor(
        accountGateway: AccountService,
        getDeviceUniqueIdDomainInteractor: DeviceInfoProvider
    ): CreateAccountInteractor =
        DeviceIdInteractor(accountGateway, getDeviceUniqueIdDomainInteractor)

    /**
     * VpnStateEventBus receives the same VpnConnectionService, ConnectionInfoRepository and
     * VpnStateService2 types that the connectors take. It shares their state only if the caller
     * passes it the same instances.
     */
    fun provideConnectionInfoHandler(
        vpnConnectionGateway: VpnConnectionService,
        connectionInfoRepository: ConnectionInfoRepository,
        externalVpnStateGateway: VpnStateService2,
    ): EventBus = VpnStateEventBus(
        vpnConnectionGateway,
        connectionInfoRepository,
        externalVpnStateGateway,
    )

    /**
     * This provider and the next two each take only a ConnectionStore. Given one store instance,
     * the updater, the refresher and FindServers all work over the same location data.
     */
    fun provideServerLocationsFetcher(
        serversLocationRepository: ConnectionStore
    ): ServersLocationUpdater = ServersLocationUpdaterImpl(serversLocationRepository)

    /**
     * Returns a ServersLocationRefresher backed solely by the shared ConnectionStore.
     */
    fun provideServerLocationsSorter(
        serversLocationRepository: ConnectionStore
    ): ServersLocationRefresher = ServersLocationRefresherImpl(serversLocationRepository)

    /**
     * Returns FindServers, implemented by the class imported as FindServersImpl, over the same
     * ConnectionStore.
     */
    fun provideServerLocationsFilter(
        serversLocationRepository: ConnectionStore
    ): FindServers = FindServersImpl(serversLocationRepository)

    /**
     * Chooses the implementation from an optional flag. If featureCompatibility is null, the safe
     * call yields null, which falls to else; the same happens for any option other than
     * IpGeoOption.Enabled. For example, a configuration with no featureCompatibility gets
     * GetGeoLocationInteractor with session and token refresh. Only an Enabled option gets the
     * compatibility interactor, and that interactor receives just the AuthTokenService.
     */
    fun provideGeoLocationInteractor(
        geoLocationGateway: AuthTokenService,
        userSessionRepository: ActiveUserSessionRepository,
        sdkConfiguration: SdkConfiguration,
        refreshTokenDomainInteractor: TokenRefresher,
    ): GeoLocationUseCase =
        when (sdkConfiguration.featureCompatibility?.enableLegacyIpGeoRequest) {
            is IpGeoOption.Enabled -> GetGeoLocationCompatibilityInteractor(geoLocationGateway)
            else -> GetGeoLocationInteractor(
                geoLocationGateway,
                userSessionRepository,
                refreshTokenDomainInteractor
            )
        }

    /**
     * Binds GetAccountMetadataInteractor to app.interactor.user.TokenRefreshInteractor. This is a
     * different class from app.account.TokenRefreshInteractor, which is imported as
     * TokenRefresherImpl and used for TokenRefresher.
     */
    fun provideAccountSessionHandler(
        accountGateway: AccountService,
        userSessionRepository: ActiveUserSessionRepository,
        refreshTokenDomainInteractor: TokenRefresher,
    ): GetAccountMetadataInteractor =
        TokenRefreshInteractor(
            accountGateway,
            userSessionRepository,
            refreshTokenDomainInteractor
        )

    /**
     * NetworkStateImpl reads the same ConnectionInfoRepository type that the connectors and the
     * event bus write through.
     */
    fun provideConnectionInfoStore(
        connectionInfoRepository: ConnectionInfoRepository,
    ): NetworkState = NetworkStateImpl(connectionInfoRepository)

    /**
     * Roots the login chain: DeviceInfoProvider is needed by provideLoginInteractor,
     * provideDeviceAccountInteractor, the WireGuard connector and the multihop connector provider.
     * Its ConnectionStatusService is passed under the name uuidGeneratorGateway.
     */
    fun provideDeviceUniqueIdInteractor(
        deviceUniqueIdRepository: DeviceUniqueIdRepository,
        uuidGeneratorGateway: ConnectionStatusService,
    ): DeviceInfoProvider =
        DeviceUniqueIdInteractor(deviceUniqueIdRepository, uuidGeneratorGateway)

    /**
     * DnsListProvider reads only ApiConfigurationRepository and must exist before
     * provideSetupVpnInteractor can run.
     */
    fun provideGetDnsListInteractor(apiConfigurationRepository: ApiConfigurationRepository): DnsListProvider =
        DnsListProviderImpl(apiConfigurationRepository)

    /**
     * ProtocolStateImpl is the only product here built over a SessionRepository, which arrives
     * under the parameter name openVpnPortsRepository.
     */
    fun provideOpenVpnPortsHandler(openVpnPortsRepository: SessionRepository): ProtocolState =
        ProtocolStateImpl(openVpnPortsRepository)

    /**
     * Binds UserAccountSource to GetUserAccountInteractor, a wrapper over
     * ActiveUserSessionRepository alone.
     */
    fun provideUserSessionHandler(userSessionRepository: ActiveUserSessionRepository): UserAccountSource =
        GetUserAccountInteractor(userSessionRepository)

    /**
     * Binds GetUserSessionInteractor to SessionCleanerInteractor, also built solely from
     * ActiveUserSessionRepository.
     */
    fun provideUserSessionClearer(userSessionRepository: ActiveUserSessionRepository): GetUserSessionInteractor =
        SessionCleanerInteractor(userSessionRepository)

    fun provideLegacyCredentialsMigrator(
        @Named("LEGACY_USER_CREDENTIALS_REPOSITORY_KEY") legacyCredentialsRepository: CredentialsRepository,
        userSessionRepository: ActiveUserSessionRepository,
        serversGateway: ServerListService,
        locationsRepository: ConnectionStore,
        loginDomainInteractor: LoginDomainInteractor,
        userCredentialsRepository: CredentialsRepository,
        apiConfigurationRepository: ApiConfigurationRepository
    ): ImportUserSessionInteractor =
        ImportUserSessionInteractorImpl(
            userCredentialsRepository,
            legacyCredentialsRepository,
            userSessionRepository,
            serversGateway,
            locationsRepository,
            loginDomainInteractor,
            apiConfigurationRepository,
        )

    /**
     * ListenResetStateSource is the only consumer of DeviceInfoService in this module.
     */
    fun provideListenResetHandler(
        listenResetGateway: DeviceInfoService,
    ): StateSource =
        ListenResetStateSource(listenResetGateway)

    /**
     * LocationLocator is built over ConnectionStore and is consumed by both
     * provideLocationBestServerInteractor and provideLocationRequestToLocation, so it must be
     * created before either of them.
     */
    fun provideLocationRequestInteractor(
        serversLocationRepository: ConnectionStore
    ): LocationLocator =
        LocationRequestInteractor(serversLocationRepository)

    /**
     * ServerStateImpl depends solely on the LocationLocator built by
     * provideLocationRequestInteractor.
     */
    fun provideLocationRequestToLocation(
        locationRequestToLocationDomainInteractor: LocationLocator,
    ): ServerState =
        ServerStateImpl(locationRequestToLocationDomainInteractor)

    /**
     * Binds LoginDomainInteractor to LoginDomainInteractor2. The result feeds TokenRefresher, the
     * legacy credentials migrator and LoginInteractor, so it must exist before all three.
     */
    fun provideLoginInteractor(
        userCredentialsRepository: CredentialsRepository,
        userSessionRepository: ActiveUserSessionRepository,
        accountGateway: AccountService,
        getDeviceUniqueIdDomainInteractor: DeviceInfoProvider
    ): LoginDomainInteractor = LoginDomainInteractor2(
        userCredentialsRepository,
        userSessionRepository,
        accountGateway,
        getDeviceUniqueIdDomainInteractor
    )

    /**
     * Binds LoginContract, imported as LoginInteractor, to app.login.LoginInteractor, imported as
     * LoginInteractorImpl. It pairs the domain login with UpdateResultSource.
     */
    fun provideUpdateExternalConfigInteractor(
        loginDomainInteractor: LoginDomainInteractor,
        updateExternalConfigurationDomainContract: UpdateResultSource
    ): LoginInteractor = LoginInteractorImpl(
        loginDomainInteractor,
        updateExternalConfigurationDomainContract
    )

    /**
     * Unlike provideUpdateExternalConfigInteractor, this provider takes no LoginDomainInteractor.
     * LoginWithTokenInteractor instead receives the session repository and AccountService
     * directly, together with UpdateResultSource.
     */
    fun provideUserSessionUpdater(
        userSessionRepository: ActiveUserSessionRepository,
        accountGateway: AccountService,
        updateExternalConfigurationDomainInteractor: UpdateResultSource
    ): LoginWithRefreshTokenInteractor = LoginWithTokenInteractor(
        userSessionRepository,
        accountGateway,
        updateExternalConfigurationDomainInteractor
    )
}
