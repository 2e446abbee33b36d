/*
 * Wires the kill-switch object graph from seven modules and injects it into a session host, a
 * kill-switch service and a network-monitor service. Callers get a builder, supply the two modules
 * that have no default, and build a KillSwitchInjector, which fills in the other five modules with
 * new instances. The implementation sets every provider once in its constructor, in dependency
 * order, and the inject methods then pull values from them. Providers wrapped in DoubleCheck hand
 * out one shared instance per component, while the network monitor's kill-switch manager is
 * assembled anew on each injection.
 */
package component;

import android.app.Application;
import android.content.Context;

import session.SessionHost;
import session.SessionMembersInjector;

import app.injection.AppModule;
import app.injection.ApplicationFactory;
import app.injection.ClientFactory;
import app.injection.ClientModule;
import app.injection.ConnectivityManagerFactory;
import app.injection.ConnectivityModule;
import app.injection.ContextFactory;
import app.injection.ContextProviderFactory;
import app.injection.DnsFactory;
import app.injection.FirewallFactory;
import app.injection.KillSwitchManagerFactory;
import app.injection.NetworkModule;
import app.injection.NetworkMonitorFactory;
import app.injection.NotificationManagerFactory;
import app.injection.PreferenceStoreFactory;
import app.injection.RouteFactory;
import app.injection.ServiceFactory;
import app.injection.ServiceModule;
import app.injection.SettingsFactory;
import app.injection.StorageModule;
import app.injection.SystemServiceModule;
import app.injection.TunnelFactory;
import app.injection.VpnConnectorFactory;
import app.injection.VpnPermissionFactory;

import app.killswitch.interactor.KillSwitchStateUseCase;
import app.killswitch.interactor.StartKillSwitchUseCase;
import app.killswitch.interactor.StopKillSwitchUseCase;
import app.killswitch.interactor.StopKillSwitchVpnUseCase;
import app.killswitch.interactor.VpnConnector;

import com.velvivia.killswitch.data.VpnPermissionProto;
import com.velvivia.killswitch.module.data.gateway.services.KillSwitchService;
import com.velvivia.killswitch.module.data.gateway.services.NetworkMonitorService;

import service.state.ServiceActionSource;
import service.state.ServiceController;
import service.state.StatusFlowProvider;
import service.state.StatusStore;

import servicemembers.KillSwitchServiceMembers;
import servicemembers.NetworkMonitorServiceMembers;

import repository.VpnPermissionRepository;

import androidx.datastore.core.DataStore;

import app.killswitch.control.KillSwitchManager;

import dagger.internal.DoubleCheck;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import javax.inject.Provider;

public final class KillSwitchComponent {

    /**
     * Each call returns a separate builder; builders share no state.
     */
    public static KillSwitchComponentBuilder builder() {
        return new KillSwitchComponentBuilder();
    }

    public static final class KillSwitchComponentBuilder {

        /**
         * Builder field names do not match the module types they hold, so go by the declared type
         * when tracing a module through build.
         */
        private SystemServiceModule appModule;

        private ServiceModule networkModule;

        private NetworkModule killSwitchModule;

        private StorageModule vpnModule;

        private AppModule dataModule;

        private ClientModule serviceModule;

        private ConnectivityModule gatewayModule;

        private KillSwitchComponentBuilder() {
        }

        /**
         * Required module: a null argument is rejected at once by checkNotNull, and build fails
         * through checkBuilderRequirement if this setter was never called.
         */
        public KillSwitchComponentBuilder appModule(SystemServiceModule appModule) {
            this.appModule = checkNotNull(appModule);
            return this;
        }

        /**
         * Second required module, with the same null check here and the same missing-module check
         * in build.
         */
        public KillSwitchComponentBuilder networkModule(ServiceModule networkModule) {
            this.networkModule = checkNotNull(networkModule);
            return this;
        }

        /**
         * Only the SystemServiceModule and ServiceModule are required. The other five have no
         * setters, so the first build creates default instances. A second build on the same
         * builder reuses those module objects but gives a new component with its own
         * DoubleCheck-scoped instances.
         */
        public KillSwitchInjector build() {
            checkBuilderRequirement(appModule, SystemServiceModule.class);
            if (killSwitchModule == null) {
                this.killSwitchModule = new NetworkModule();
            }
            if (vpnModule == null) {
                this.vpnModule = new StorageModule();
            }
            checkBuilderRequirement(networkModule, ServiceModule.class);
            if (dataModule == null) {
                this.dataModule = new AppModule();
            }
            if (serviceModule == null) {
                this.serviceModule = new ClientModule();
            }
            if (gatewayModule == null) {
                this.gatewayModule = new ConnectivityModule();
            }
            // Arguments follow the impl constructor's parameter order, not the builder's field
            // order: NetworkModule comes second and ServiceModule fourth.
            return new KillSwitchComponentImpl(appModule, killSwitchModule, vpnModule, networkModule, dataModule, serviceModule, gatewayModule);
        }
    }

    private static final class KillSwitchComponentImpl implements KillSwitchInjector {

        private final KillSwitchComponentImpl self = this;

        /**
         * Provider fields are assigned only in initialize and read by the inject methods; the
         * constructor always runs initialize, so none is null by the time injection happens.
         */
        private Provider<Application> applicationProvider;

        private Provider<Context> contextProvider;

        private Provider<VpnPermissionRepository> vpnProvider;

        private Provider<DataStore<VpnPermissionProto>> permissionProvider;

        private Provider<ServiceController> dataProvider;

        private Provider<StopKillSwitchUseCase> notificationProvider;

        private Provider<KillSwitchStateUseCase> storeProvider;

        private Provider<ServiceActionSource> stateProvider;

        private Provider<StartKillSwitchUseCase> monitorProvider;

        private Provider<VpnConnector> gatewayProvider;

        private Provider<StatusStore> configProvider;

        private Provider<StopKillSwitchVpnUseCase> serviceProvider;

        /**
         * Only four modules are kept after construction, because the provide and inject methods
         * call module-taking factories directly; the other three are used only inside initialize.
         */
        private final ServiceModule appModule;

        private final SystemServiceModule killSwitchModule;

        private final AppModule vpnModule;

        private final StorageModule networkModule;

        private KillSwitchComponentImpl(SystemServiceModule appModuleParam,
            NetworkModule killSwitchModuleParam, StorageModule vpnModuleParam,
            ServiceModule networkModuleParam, AppModule dataModuleParam,
            ClientModule serviceModuleParam, ConnectivityModule gatewayModuleParam) {
            // Names shift across this boundary: appModule receives the ServiceModule,
            // killSwitchModule the SystemServiceModule, vpnModule the AppModule and networkModule
            // the StorageModule.
            this.appModule = networkModuleParam;
            this.killSwitchModule = appModuleParam;
            this.vpnModule = dataModuleParam;
            this.networkModule = vpnModuleParam;
            initialize(appModuleParam, killSwitchModuleParam, vpnModuleParam, networkModuleParam, dataModuleParam, serviceModuleParam, gatewayModuleParam);
        }

        /**
         * Builds a new ServiceActionSource on every call from the StorageModule and a context
         * taken from the SystemServiceModule, apart from anything stateProvider hands out.
         */
        private ServiceActionSource provideStateStore() {
            return PreferenceStoreFactory.providePreferenceStore(networkModule, ContextFactory.provideContext(killSwitchModule));
        }

        /**
         * Likewise builds a new StatusFlowProvider on each call, from the StorageModule and the
         * connectivity manager the SystemServiceModule supplies.
         */
        private StatusFlowProvider provideSessionManager() {
            return NetworkMonitorFactory.provideNetworkMonitor(networkModule, ConnectivityManagerFactory.provideConnectivityManager(killSwitchModule));
        }

        /**
         * Joins the two new objects above with the shared StatusStore from configProvider. Each
         * NetworkMonitorService injection therefore gets its own KillSwitchManager, but all of
         * them see one status store. configProvider must be set first, which holds once the
         * constructor has run.
         */
        private KillSwitchManager provideVpnManager() {
            return KillSwitchManagerFactory.provideKillSwitchManager(vpnModule, provideSessionManager(), provideStateStore(), configProvider.get());
        }

        @SuppressWarnings("unchecked")
        private void initialize(final SystemServiceModule appModuleParam,
            final NetworkModule killSwitchModuleParam, final StorageModule vpnModuleParam,
            final ServiceModule networkModuleParam, final AppModule dataModuleParam,
            final ClientModule serviceModuleParam, final ConnectivityModule gatewayModuleParam) {
            // Order matters here: each factory receives provider fields assigned on earlier lines,
            // so moving a line above its dependencies would pass a null provider. For example,
            // applicationProvider feeds permissionProvider, which in turn feeds vpnProvider.
            this.applicationProvider = ApplicationFactory.create(appModuleParam);
            this.permissionProvider = VpnPermissionFactory.create(gatewayModuleParam, applicationProvider);
            // DoubleCheck makes vpnProvider build one VpnPermissionRepository on its first get and
            // return that same instance for the life of this component.
            this.vpnProvider = DoubleCheck.provider(ClientFactory.create(serviceModuleParam, permissionProvider));
            this.contextProvider = ContextFactory.create(appModuleParam);
            // dataProvider is not wrapped in DoubleCheck, so this line does not force a single
            // ServiceController to be shared.
            this.dataProvider = ContextProviderFactory.create(vpnModuleParam, contextProvider);
            // The start and stop use cases both draw on dataProvider; the start use case also
            // needs the permission repository.
            this.monitorProvider = DoubleCheck.provider(TunnelFactory.create(killSwitchModuleParam, dataProvider, vpnProvider));
            this.notificationProvider = DoubleCheck.provider(RouteFactory.create(killSwitchModuleParam, dataProvider));
            this.configProvider = DoubleCheck.provider(SettingsFactory.create(vpnModuleParam));
            // The state use case takes start, stop and config providers, which must all be
            // assigned on the lines above it.
            this.storeProvider = DoubleCheck.provider(FirewallFactory.create(killSwitchModuleParam, monitorProvider, notificationProvider, configProvider));
            this.gatewayProvider = DoubleCheck.provider(VpnConnectorFactory.create(killSwitchModuleParam, configProvider));
            // stateProvider is unscoped and feeds only serviceProvider, whose DnsFactory result is
            // scoped by DoubleCheck.
            this.stateProvider = PreferenceStoreFactory.create(vpnModuleParam, contextProvider);
            this.serviceProvider = DoubleCheck.provider(DnsFactory.create(killSwitchModuleParam, stateProvider));
        }

        @Override
        public void injectSession(SessionHost loginActivity) {
            injectSessionMembers(loginActivity);
        }

        @Override
        public void injectKillSwitch(KillSwitchService killSwitchService) {
            injectKillSwitchMembers(killSwitchService);
        }

        @Override
        public void injectNetworkMonitor(NetworkMonitorService networkMonitorService) {
            injectNetworkMonitorMembers(networkMonitorService);
        }

        /**
         * All four values come from DoubleCheck providers, so every SessionHost injected by this
         * component receives the same repository and use-case instances.
         */
        private SessionHost injectSessionMembers(SessionHost instance) {
            SessionMembersInjector.setVpnPermissionRepository(instance, vpnProvider.get());
            SessionMembersInjector.setKillSwitchStateUseCase(instance, storeProvider.get());
            SessionMembersInjector.setVpnConnector(instance, gatewayProvider.get());
            SessionMembersInjector.setStopKillSwitchVpnUseCase(instance, serviceProvider.get());
            return instance;
        }

        private KillSwitchService injectKillSwitchMembers(KillSwitchService instance) {
            // The service comes from the ServiceModule through ServiceFactory on each call, not
            // through any provider field.
            KillSwitchServiceMembers.setService(instance, ServiceFactory.provideService(appModule));
            return instance;
        }

        private NetworkMonitorService injectNetworkMonitorMembers(NetworkMonitorService instance) {
            NetworkMonitorServiceMembers.setService(instance, ServiceFactory.provideService(appModule));
            // The notification manager is taken from the SystemServiceModule, and
            // provideVpnManager builds a new kill-switch manager for each injected service.
            NetworkMonitorServiceMembers.setNotificationManager(instance, NotificationManagerFactory.provideNotificationManager(killSwitchModule));
            NetworkMonitorServiceMembers.setKillSwitchManager(instance, provideVpnManager());
            return instance;
        }
    }
}
