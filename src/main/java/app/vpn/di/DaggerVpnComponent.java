/*
 * Assembles the dependency graph that fills in a VpnSdk's injected fields. The Builder collects
 * modules and hands them to VpnComponentImpl, whose constructor stores them and then runs
 * initialize to wire a set of provider fields. injectMembers then builds an account repository, a
 * connection manager and a state monitor and passes each to VpnSdkMembersInjector. The private
 * provide methods keep nothing between calls: each call goes back to its factory and builds its
 * inputs again, and only values read through the provider fields come from the same provider
 * objects every time.
 */
package app.vpn.di;

import account.AccountRepository;

import android.app.Application;

import androidx.datastore.core.DataStore;

import app.account.BestServerProvider;
import app.account.DeviceInfoProvider;
import app.account.DnsListProvider;
import app.account.LoginDomainInteractor;
import app.account.TokenRefresher;
import app.account.UpdateResultSource;
import app.account.UserAccountProvider;
import app.auth.AuthStore;
import app.config.SdkConfiguration;

import app.connect.result.AccountState;
import app.connect.result.ConnectionInteractor;
import app.connect.result.Connector;
import app.connect.result.EventBus;
import app.connect.result.IKEv2ConnectInteractor;
import app.connect.result.MultihopOpenVpnConnectInteractor;
import app.connect.result.NetworkState;
import app.connect.result.ProtocolState;
import app.connect.result.RegionState;
import app.connect.result.ServerState;
import app.connect.result.StateSource;

import app.di2.*;

import app.geolocation.GeoLocationUseCase;

import app.interactor.server.FindServers;
import app.interactor.server.ServersLocationRefresher;
import app.interactor.server.ServersLocationUpdater;
import app.interactor.server.UpdateServers;
import app.interactor.user.AccountMetadataWriter;
import app.interactor.user.ClearAccountMetadataInteractor;
import app.interactor.user.CreateAccountInteractor;
import app.interactor.user.GetAccountMetadataInteractor;
import app.interactor.user.GetUserSessionInteractor;
import app.interactor.user.ImportUserSessionInteractor;
import app.interactor.user.UserAccountSource;

import app.login.LoginContract;
import app.login.LoginWithRefreshTokenInteractor;
import app.login.LogoutInteractorContract;
import app.login.RefreshTokenInteractor;

import app.repository.ActiveUserSessionRepository;
import app.repository.ApiConfigurationRepository;
import app.repository.ConnectionInfoRepository;
import app.repository.ConnectionStore;
import app.repository.CredentialsRepository;
import app.repository.DeviceUniqueIdRepository;
import app.repository.SessionRepository;

import app.vpn.sdk.VpnSdkMembersInjector;
import app.vpn.service.VpnConnectionManager;
import app.vpn.state.StateMonitor;
import app.vpn2.VpnSdk;

import com.squareup.moshi.Moshi;
import com.velvivia.vpnsdk.compatibility.gateway.CompabilitySdkEndpoint;
import com.velvivia.vpnsdk.compatibility.gateway.retrofit.GeoLocationCompatibilityEndpoint;
import com.velvivia.vpnsdk.data.ActiveUserSessionProto;
import com.velvivia.vpnsdk.data.ApiConfigurationProto;
import com.velvivia.vpnsdk.data.DeviceUniqueIdProto;
import com.velvivia.vpnsdk.data.ServersProto;
import com.velvivia.vpnsdk.data.UserCredentialsProto;
import com.velvivia.vpnsdk.data.gateway.retrofit.CreateAccountEndpoint;
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint;
import com.velvivia.vpnsdk.data.gateway.retrofit.WireGuardEndpoint;

import domain.location.ExitCityLocator;
import domain.location.LocationLocator;
import domain.location.VpnSetupSource;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.converter.moshi.MoshiConverterFactory;

import vpn.api.AccessTokenService;
import vpn.api.AccountService;
import vpn.api.ApiConfigService;
import vpn.api.AuthTokenService;
import vpn.api.DeviceInfoService;
import vpn.api.ServerListService;
import vpn.api.VpnConnectionService;

/**
 * Reached only through builder(), because the Builder constructor is private.
 */
public final class DaggerVpnComponent {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only VpnFeatureModule and VpnDataStoreModule have setters; the other four module fields
     * can't be set from outside, so build always creates them with their no-argument constructors.
     */
    public static final class Builder {
        private VpnFeatureModule apiModule;

        private AppModule vpnModule;

        private VpnStoreModule storageModule;

        private VpnGatewayModule sdkModule;

        private app.di2.VpnDataStoreModule appModule;

        private NetworkModule gatewayModule;

        private Builder() {
        }

        /**
         * Passes the module through injection.Factories.requireNonNull before storing it and
         * returns the same builder so calls can be chained.
         */
        public Builder apiModule(VpnFeatureModule apiModule) {
            this.apiModule = injection.Factories.requireNonNull(apiModule);
            return this;
        }

        public Builder appModule(app.di2.VpnDataStoreModule appModule) {
            this.appModule = injection.Factories.requireNonNull(appModule);
            return this;
        }

        /**
         * Calls requireModule for the two settable modules, fills the four others with defaults,
         * and returns a new component; calling build twice gives two components that share the
         * module objects passed in but each run initialize and so get their own provider fields.
         */
        public VpnSdkInjector build() {
            injection.Factories.requireModule(apiModule, VpnFeatureModule.class);
            if (vpnModule == null) {
                this.vpnModule = new AppModule();
            }
            if (storageModule == null) {
                this.storageModule = new VpnStoreModule();
            }
            if (sdkModule == null) {
                this.sdkModule = new VpnGatewayModule();
            }
            injection.Factories.requireModule(appModule, app.di2.VpnDataStoreModule.class);
            if (gatewayModule == null) {
                this.gatewayModule = new NetworkModule();
            }
            return new VpnComponentImpl(apiModule, vpnModule, storageModule, sdkModule, appModule, gatewayModule);
        }
    }

    /**
     * Holds the modules and providers for one graph and exposes it to callers only through
     * injectMembers.
     */
    private static final class VpnComponentImpl implements VpnSdkInjector {
        private final VpnComponentImpl selfComponent = this;

        private final VpnFeatureModule apiModule;

        private final AppModule vpnModule;

        private final VpnStoreModule storageModule;

        private final app.di2.VpnDataStoreModule appModule;

        private final VpnGatewayModule sdkModule;

        private final NetworkModule gatewayModule;

        /**
         * Set once in initialize and read by the provide methods; the declared generic type, Moshi
         * here, tells what each one supplies.
         */
        private Provider<Moshi> appConfigProvider;

        private Provider<MoshiConverterFactory> httpClientProvider;

        private Provider<SdkConfiguration> settingsProvider;

        private Provider<HttpLoggingInterceptor> retrofitProvider;

        private Provider<OkHttpClient> okHttpProvider;

        private Provider<app.vpn3.VpnManager2> sessionStoreProvider;

        private Provider<ConnectionInfoRepository> databaseProvider;

        private Provider<Application> applicationProvider;

        private Provider<vpn.api.VpnStateService2> repositoryProvider;

        private Provider<AccessTokenService> credentialsProvider;

        private VpnComponentImpl(VpnFeatureModule apiModuleParam,
                                 AppModule vpnModuleParam, VpnStoreModule storageModuleParam,
                                 VpnGatewayModule sdkModuleParam,
                                 app.di2.VpnDataStoreModule appModuleParam,
                                 NetworkModule gatewayModuleParam) {
            this.apiModule = apiModuleParam;
            this.vpnModule = vpnModuleParam;
            this.storageModule = storageModuleParam;
            this.appModule = appModuleParam;
            this.sdkModule = sdkModuleParam;
            this.gatewayModule = gatewayModuleParam;
            // initialize takes the modules as parameters rather than reading the fields, and every
            // provider field is assigned before the constructor returns, so no provide method can
            // see a null provider.
            initialize(apiModuleParam, vpnModuleParam, storageModuleParam, sdkModuleParam, appModuleParam, gatewayModuleParam);
        }

        private void initialize(final VpnFeatureModule apiModuleParam, final AppModule vpnModuleParam,
                                final VpnStoreModule storageModuleParam,
                                final VpnGatewayModule sdkModuleParam,
                                final app.di2.VpnDataStoreModule appModuleParam,
                                final NetworkModule gatewayModuleParam) {
            // Order matters: each create call receives providers assigned on earlier lines, e.g.
            // httpClientProvider needs appConfigProvider and okHttpProvider needs settingsProvider
            // and retrofitProvider, so moving a line above its inputs would pass a null provider.
            this.appConfigProvider = injection.ProviderMemoizer.memoize(JsonConverterFactory.create(gatewayModuleParam));
            this.httpClientProvider = injection.ProviderMemoizer.memoize(HttpClientFactory.create(gatewayModuleParam, appConfigProvider));
            // settingsProvider, retrofitProvider and applicationProvider are used as the factories
            // return them, while the other seven are wrapped with ProviderMemoizer.memoize.
            this.settingsProvider = LoggerFactory.create(apiModuleParam);
            this.retrofitProvider = SessionStoreFactory.create(gatewayModuleParam, settingsProvider);
            this.okHttpProvider = injection.ProviderMemoizer.memoize(ClientFactory.create(gatewayModuleParam, settingsProvider, retrofitProvider));
            this.sessionStoreProvider = injection.ProviderMemoizer.memoize(ExecutorFactory.create(apiModuleParam));
            this.databaseProvider = injection.ProviderMemoizer.memoize(ThreadPoolFactory.create(storageModuleParam));
            this.applicationProvider = ApplicationFactory.create(apiModuleParam);
            // repositoryProvider depends on sessionStoreProvider and applicationProvider, so those
            // two must be assigned first.
            this.repositoryProvider = injection.ProviderMemoizer.memoize(CacheStoreFactory.create(sdkModuleParam, sessionStoreProvider, applicationProvider));
            this.credentialsProvider = injection.ProviderMemoizer.memoize(ServerRepositoryFactory.create(sdkModuleParam, settingsProvider));
        }

        @Override
        public void injectMembers(VpnSdk arg0) {
            injectVpnSdk(arg0);
        }

        /**
         * Builds three separate subgraphs in order, account, connection, then state monitor; since
         * nothing is kept between provide calls, a dependency such as the
         * ActiveUserSessionRepository from provideCache is requested again inside each subgraph
         * rather than reused across them.
         */
        private VpnSdk injectVpnSdk(VpnSdk instance) {
            VpnSdkMembersInjector.injectVpnAccount(instance, provideInjectionPoints());
            VpnSdkMembersInjector.injectVpnConnection(instance, provideViewModels());
            VpnSdkMembersInjector.injectVpnHelper(instance, provideSyncFlow());
            return instance;
        }

        private LoginContract provideVpnApi() {
            return LoginInteractorFactory.provide(vpnModule, provideAuthRepository(), provideSessionRepository());
        }

        private ClearAccountMetadataInteractor provideAccountApi() {
            return ConnectionFactory.provide(vpnModule, provideAccountGateway(), provideCache(), provideTokenManager());
        }

        private AccountMetadataWriter provideAccountRepository() {
            return AccountMetadataWriterFactory.provide(vpnModule, provideAccountGateway(), provideCache(), provideTokenManager());
        }

        private GeoLocationUseCase provideSessionApi() {
            // Takes the configuration value straight from LoggerFactory.provide(apiModule) instead
            // of through settingsProvider; the same static call recurs in many methods below.
            return GeoLocationUseCaseFactory.provide(vpnModule, provideGeoRepository(), provideCache(), LoggerFactory.provide(apiModule), provideTokenManager());
        }

        private FindServers provideServerApi() {
            return FindServersFactory.provide(vpnModule, provideStorage());
        }

        private ServersLocationUpdater provideDeviceApi() {
            return StoreFactory.provide(vpnModule, provideStorage());
        }

        private ServersLocationRefresher provideCredentialsApi() {
            return ServersLocationRefresherFactory.provide(vpnModule, provideStorage());
        }

        private UpdateServers provideConnectionApi() {
            // provideAccountService builds both a compatibility endpoint and an SDK endpoint on
            // every call, so this interactor gets its own endpoint objects.
            return TunnelServiceFactory.provide(vpnModule, provideCache(), provideAccountService(), provideStorage(), provideTokenManager(), provideLogger());
        }

        private EventBus provideGeoApi() {
            // Combines a VpnConnectionService built for this call with the
            // ConnectionInfoRepository and VpnStateService2 read from databaseProvider and
            // repositoryProvider; the connect interactors below read the same two providers, which
            // is where their shared connection state comes from.
            return LocatorFactory.provide(vpnModule, provideVpnRepository(), databaseProvider.get(), repositoryProvider.get());
        }

        private AuthStore provideWireGuardApi() {
            return AuthStoreFactory.provide(vpnModule, repositoryProvider.get());
        }

        private NetworkState provideTokenApi() {
            return NetworkStateFactory.provide(vpnModule, databaseProvider.get());
        }

        private LogoutInteractorContract provideSessionManager() {
            return LogoutInteractorFactory.provide(vpnModule, provideServerRepository(), provideCache(), provideDeviceRepository(), provideAccountGateway(), provideLogger());
        }

        private ConnectionInteractor provideVpnClient() {
            // One call fans out widely; counting direct and nested calls, provideServerSelector
            // reaches provideCache once, provideStatusSource once, provideTokenManager twice,
            // provideReconnector three times and the last argument once, so SessionFactory is
            // asked for an ActiveUserSessionRepository eight times.
            return ProfileFactory.provide(vpnModule, provideVpnRepository(), provideConnectionRepository(), repositoryProvider.get(), databaseProvider.get(), provideServerSelector(), provideLogger(), provideStatusSource(), provideTokenManager(), provideReconnector(), provideCache());
        }

        private Connector provideVpnStatus() {
            return RepositoryFactory.provide(vpnModule, provideVpnRepository(), provideServerSelector(), databaseProvider.get(), provideStatusSource(), provideReconnector(), repositoryProvider.get());
        }

        private AccountState provideVpnController() {
            // Takes the same connection inputs as provideVpnStatus plus the token refresher and
            // the session repository, again built afresh for this call.
            return ServiceFactory.provide(vpnModule, provideVpnRepository(), provideServerSelector(), databaseProvider.get(), repositoryProvider.get(), provideStatusSource(), provideTokenManager(), provideReconnector(), provideCache());
        }

        private RegionState provideVpnRegistry() {
            return RegionStateFactory.provide(vpnModule, provideLogger(), provideSessionRepository());
        }

        private ServerState provideServerState() {
            return ServerStateFactory.provide(vpnModule, provideDeviceStore());
        }

        private ProtocolState provideServerCache() {
            return ProtocolStateFactory.provide(vpnModule, provideSessionStore());
        }

        private RefreshTokenInteractor provideLoginFlow() {
            return ConfigStoreFactory.provide(vpnModule, provideTokenManager(), provideSessionRepository());
        }

        private UserAccountSource provideLogoutFlow() {
            return UserAccountSourceFactory.provide(vpnModule, provideCache());
        }

        private GetUserSessionInteractor provideUserStore() {
            return GetUserSessionInteractorFactory.provide(vpnModule, provideCache());
        }

        private MultihopOpenVpnConnectInteractor provideLocalStore() {
            // Shares most inputs with provideVpnClient but adds an ExitCityLocator and a
            // ConnectionStore; provideUserRepository itself calls provideStatusSource, which calls
            // provideStorage again.
            return ManagerFactory.provide(vpnModule, provideUserRepository(), provideVpnRepository(), provideConnectionRepository(), repositoryProvider.get(), databaseProvider.get(), provideServerSelector(), provideLogger(), provideStorage(), provideTokenManager(), provideReconnector(), provideCache());
        }

        private IKEv2ConnectInteractor provideSecureStore() {
            return ServiceBindingFactory.provide(vpnModule, provideUserRepository(), provideLogger(), provideStorage(), repositoryProvider.get(), provideVpnRepository(), provideServerSelector(), databaseProvider.get(), provideTokenManager(), provideReconnector(), provideCache());
        }

        private StateSource provideFileStore() {
            // Passes a DeviceInfoService built from the VpnManager2 in sessionStoreProvider, so
            // the state source read by provideSyncFlow hangs off that provider.
            return StateSourceFactory.provide(vpnModule, provideConfigRepository());
        }

        private ImportUserSessionInteractor provideImportUserSession() {
            return ImportUserSessionInteractorFactory.provide(vpnModule, provideSecureStorage(), provideCache(), provideAccountService(), provideStorage(), provideAuthRepository(), provideServerRepository(), provideLogger());
        }

        private CreateAccountInteractor provideCreateAccount() {
            return ResolverFactory.provide(vpnModule, provideAccountGateway(), provideConnectionRepository());
        }

        private AccountService provideAccountGateway() {
            // Combines the SDK and create-account endpoints with Moshi from appConfigProvider and
            // the Application from ApplicationFactory.provide, not from applicationProvider.
            return AccountServiceFactory.provide(sdkModule, provideSdkEndpoint(), provideCreateAccountEndpoint(), LoggerFactory.provide(apiModule), appConfigProvider.get(), ApplicationFactory.provide(apiModule));
        }

        private LoginWithRefreshTokenInteractor provideLoginWithRefreshToken() {
            return LoginWithRefreshTokenInteractorFactory.provide(vpnModule, provideCache(), provideAccountGateway(), provideSessionRepository());
        }

        private ActiveUserSessionRepository provideCache() {
            // Each call first gets the ActiveUserSessionProto data store from
            // provideActiveUserSessionStore and then asks SessionFactory for a repository over it;
            // many methods call this, so that construction is repeated across the graph.
            return SessionFactory.provide(storageModule, provideActiveUserSessionStore(), ApplicationFactory.provide(apiModule), LoggerFactory.provide(apiModule));
        }

        private GetAccountMetadataInteractor provideAccountMetadata() {
            return GetAccountMetadataInteractorFactory.provide(vpnModule, provideAccountGateway(), provideCache(), provideTokenManager());
        }

        private ApiConfigurationRepository provideLogger() {
            // Wraps the ApiConfigurationProto data store from provideApiConfigurationStore; many
            // interactors receive this repository as a parameter.
            return ServerCacheFactory.provide(storageModule, provideApiConfigurationStore());
        }

        private DeviceInfoService provideConfigRepository() {
            return ServerListServiceFactory.provide(sdkModule, sessionStoreProvider.get());
        }

        private CompabilitySdkEndpoint provideCompatibilityEndpoint() {
            // Every endpoint method here passes gatewayModule, the configuration value, the
            // converter from httpClientProvider and the OkHttpClient from okHttpProvider, so all
            // endpoints get their converter and client through the same two provider objects.
            return EndpointFactory.provide(gatewayModule, LoggerFactory.provide(apiModule), httpClientProvider.get(), okHttpProvider.get());
        }

        private ConnectionStore provideStorage() {
            return ServerListFactory.provide(storageModule, provideServersStore());
        }

        private CreateAccountEndpoint provideCreateAccountEndpoint() {
            return CreateAccountEndpointFactory.provide(gatewayModule, LoggerFactory.provide(apiModule), httpClientProvider.get(), okHttpProvider.get());
        }

        private CredentialsRepository provideSecureStorage() {
            return PreferencesFactory.provide(storageModule, ApplicationFactory.provide(apiModule));
        }

        private DataStore<ActiveUserSessionProto> provideActiveUserSessionStore() {
            // Each DataStore comes from appModule plus the Application, one factory per proto
            // type, and none is kept between calls.
            return ActiveUserSessionFactory.provide(appModule, ApplicationFactory.provide(apiModule));
        }

        private SessionRepository provideSessionStore() {
            return DataSourceFactory.provide(storageModule, LoggerFactory.provide(apiModule));
        }

        private DataStore<ApiConfigurationProto> provideApiConfigurationStore() {
            return ApiConfigurationFactory.provide(appModule, ApplicationFactory.provide(apiModule));
        }

        private SdkEndpoint provideSdkEndpoint() {
            return SdkEndpointFactory.provide(gatewayModule, LoggerFactory.provide(apiModule), httpClientProvider.get(), okHttpProvider.get());
        }

        private DataStore<DeviceUniqueIdProto> provideDeviceUniqueIdStore() {
            return DeviceUniqueIdFactory.provide(appModule, ApplicationFactory.provide(apiModule));
        }

        private ServerListService provideAccountService() {
            // Uses both the compatibility endpoint and the SDK endpoint, each built inside this
            // call, together with Moshi from appConfigProvider.
            return CompatibilityServiceFactory.provide(sdkModule, provideCompatibilityEndpoint(), LoggerFactory.provide(apiModule), provideSdkEndpoint(), appConfigProvider.get());
        }

        private DataStore<ServersProto> provideServersStore() {
            return ServersFactory.provide(appModule, ApplicationFactory.provide(apiModule));
        }

        private CredentialsRepository provideServerRepository() {
            // Backed by the UserCredentialsProto store, while provideSecureStorage returns the
            // same CredentialsRepository type built from the Application alone; the two differ
            // only in the factory and inputs used.
            return CredentialsFactory.provide(storageModule, ApplicationFactory.provide(apiModule), provideUserCredentialsStore());
        }

        private DataStore<UserCredentialsProto> provideUserCredentialsStore() {
            return UserCredentialsFactory.provide(appModule, ApplicationFactory.provide(apiModule));
        }

        private AccountRepository provideInjectionPoints() {
            // Assembles the account repository from the login, logout, session, account-creation
            // and account-metadata interactors; each argument is built independently, so they
            // don't share repositories or gateways with one another.
            return VpnEngineFactory.provide(apiModule, provideVpnApi(), provideSessionManager(), provideUserStore(), provideLoginFlow(), provideLogoutFlow(), provideImportUserSession(), provideCreateAccount(), provideLoginWithRefreshToken(), provideAccountMetadata(), provideAccountApi(), provideAccountRepository());
        }

        private DeviceUniqueIdRepository provideDeviceRepository() {
            return ProtoCacheFactory.provide(storageModule, provideDeviceUniqueIdStore());
        }

        private VpnConnectionManager provideViewModels() {
            // The connection manager receives every location, server and connect interactor
            // defined above, each built on its own for this call.
            return VpnSessionFactory.provide(apiModule, provideSessionApi(), provideServerApi(), provideDeviceApi(), provideCredentialsApi(), provideConnectionApi(), provideGeoApi(), provideWireGuardApi(), provideTokenApi(), provideVpnClient(), provideVpnStatus(), provideVpnController(), provideVpnRegistry(), provideServerState(), provideServerCache(), provideLocalStore(), provideSecureStore());
        }

        private LoginDomainInteractor provideAuthRepository() {
            return AuthRepositoryFactory.provide(vpnModule, provideServerRepository(), provideCache(), provideAccountGateway(), provideConnectionRepository());
        }

        private VpnConnectionService provideVpnRepository() {
            return WireGuardServiceFactory.provide(sdkModule, sessionStoreProvider.get(), provideWireGuardEndpoint(), LoggerFactory.provide(apiModule), appConfigProvider.get(), provideSdkEndpoint());
        }

        private ExitCityLocator provideUserRepository() {
            return UserRepositoryFactory.provide(vpnModule, provideStatusSource(), provideDeviceStore());
        }

        private StateMonitor provideSyncFlow() {
            return StateMonitorFactory.provide(apiModule, provideFileStore());
        }

        private DeviceInfoProvider provideConnectionRepository() {
            // Reads the network monitor inline from NetworkMonitorFactory.provide(sdkModule),
            // alongside the device-id repository backed by the DeviceUniqueIdProto store.
            return ConnectionRepositoryFactory.provide(vpnModule, provideDeviceRepository(), NetworkMonitorFactory.provide(sdkModule));
        }

        private WireGuardEndpoint provideWireGuardEndpoint() {
            return WireGuardEndpointFactory.provide(gatewayModule, LoggerFactory.provide(apiModule), httpClientProvider.get(), okHttpProvider.get());
        }

        private UpdateResultSource provideSessionRepository() {
            // Wires the API configuration service from provideSessionGateway together with the
            // configuration repository, session cache and token refresher.
            return TunnelConfigFactory.provide(vpnModule, provideSessionGateway(), provideLogger(), provideCache(), provideTokenManager());
        }

        private TokenRefresher provideTokenManager() {
            // provideAuthRepository also calls provideCache and provideAccountGateway, so one call
            // here reaches each of those two methods twice.
            return TokenRefresherFactory.provide(vpnModule, provideAuthRepository(), provideCache(), provideServerRepository(), provideAccountGateway(), provideLogger());
        }

        private VpnSetupSource provideServerSelector() {
            // The AccessTokenService comes from credentialsProvider, so the server selector gets
            // it through the same provider in every interactor that takes one.
            return ConnectionManagerFactory.provide(vpnModule, provideCache(), provideServerRepository(), credentialsProvider.get(), provideConnectionSettings());
        }

        private DnsListProvider provideConnectionSettings() {
            return ConnectionSettingsFactory.provide(vpnModule, provideLogger());
        }

        private BestServerProvider provideStatusSource() {
            // Combines geolocation from provideGeoRepository with the stored server list and the
            // session cache to choose a server.
            return BestServerProviderFactory.provide(vpnModule, provideGeoRepository(), provideStorage(), provideCache());
        }

        private UserAccountProvider provideReconnector() {
            return RouteTableFactory.provide(vpnModule, provideAccountGateway(), provideCache(), provideTokenManager());
        }

        private LocationLocator provideDeviceStore() {
            return ExitCityLocatorFactory.provide(vpnModule, provideStorage());
        }

        private ApiConfigService provideSessionGateway() {
            // Needs only the SDK endpoint, configuration and Moshi, so no OkHttpClient is passed
            // directly here.
            return AuthServiceFactory.provide(sdkModule, provideSdkEndpoint(), LoggerFactory.provide(apiModule), appConfigProvider.get());
        }

        private GeoLocationCompatibilityEndpoint provideGeoLocationEndpoint() {
            return GeoLocationEndpointFactory.provide(gatewayModule, LoggerFactory.provide(apiModule), httpClientProvider.get(), okHttpProvider.get());
        }

        private AuthTokenService provideGeoRepository() {
            // Gets the OkHttpClient from okHttpProvider directly as well as through the two
            // endpoints it builds, and uses two endpoint types: the SDK endpoint and the
            // geolocation compatibility endpoint.
            return GeoLocationServiceFactory.provide(sdkModule, provideSdkEndpoint(), provideGeoLocationEndpoint(), LoggerFactory.provide(apiModule), okHttpProvider.get(), appConfigProvider.get());
        }
    }
}
