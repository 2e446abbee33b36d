/*
 * Assembles the VpnConnectionManager through VpnFeatureModule.provideVpnManager from sixteen
 * collaborators: server lookup and update interactors, geolocation, the event bus and auth store,
 * five state holders, and the general, multihop OpenVPN and IKEv2 connect interactors. Each
 * collaborator arrives through its own provider field, which the constructor stores without
 * calling. get() resolves all sixteen in parameter order and passes them to the static provide,
 * which throws NullPointerException if the module returns null. The factory keeps no instance, so
 * any sharing depends on the providers and the module.
 */
package app.di2;

import app.auth.AuthStore;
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
import app.geolocation.GeoLocationUseCase;
import dagger.internal.Preconditions;
import app.interactor.server.FindServers;
import app.interactor.server.ServersLocationRefresher;
import app.interactor.server.ServersLocationUpdater;
import app.interactor.server.UpdateServers;
import app.vpn.service.VpnConnectionManager;

import javax.inject.Provider;

public final class VpnSessionFactory implements Provider<VpnConnectionManager> {
  private final VpnFeatureModule module;

  /**
   * Supplies the GeoLocationUseCase, the first module argument.
   */
  private final Provider<GeoLocationUseCase> geoLocation;

  /**
   * Supplies FindServers.
   */
  private final Provider<FindServers> findServers;

  /**
   * Supplies the ServersLocationUpdater; the matching refresher has its own provider below.
   */
  private final Provider<ServersLocationUpdater> serversLocationUpdater;

  private final Provider<ServersLocationRefresher> serversLocationRefresher;

  /**
   * Supplies UpdateServers; TunnelServiceFactory in this package is one Provider of that type.
   */
  private final Provider<UpdateServers> updateServers;

  /**
   * Supplies the EventBus.
   */
  private final Provider<EventBus> eventBus;

  /**
   * Supplies the AuthStore.
   */
  private final Provider<AuthStore> authStore;

  /**
   * Supplies the NetworkState, the first of the five state holders, which run through
   * ProtocolState.
   */
  private final Provider<NetworkState> networkState;

  /**
   * Supplies the ConnectionInteractor, which is passed ahead of the Connector.
   */
  private final Provider<ConnectionInteractor> connectionInteractor;

  private final Provider<Connector> connector;

  /**
   * Supplies the AccountState.
   */
  private final Provider<AccountState> accountState;

  /**
   * Supplies the RegionState.
   */
  private final Provider<RegionState> regionState;

  /**
   * Supplies the ServerState.
   */
  private final Provider<ServerState> serverState;

  /**
   * Supplies the ProtocolState, the last of the state holders.
   */
  private final Provider<ProtocolState> protocolState;

  /**
   * Supplies the multihop OpenVPN connect interactor; it and ikev2ConnectInteractor are the last
   * two module arguments.
   */
  private final Provider<MultihopOpenVpnConnectInteractor> multihopOpenVpnConnectInteractor;

  private final Provider<IKEv2ConnectInteractor> ikev2ConnectInteractor;

  /**
   * Only stores the providers; no collaborator is created until get() runs.
   */
  public VpnSessionFactory(VpnFeatureModule module, Provider<GeoLocationUseCase> geoLocation,
      Provider<FindServers> findServers, Provider<ServersLocationUpdater> serversLocationUpdater,
      Provider<ServersLocationRefresher> serversLocationRefresher,
      Provider<UpdateServers> updateServers, Provider<EventBus> eventBus,
      Provider<AuthStore> authStore, Provider<NetworkState> networkState,
      Provider<ConnectionInteractor> connectionInteractor, Provider<Connector> connector,
      Provider<AccountState> accountState, Provider<RegionState> regionState,
      Provider<ServerState> serverState, Provider<ProtocolState> protocolState,
      Provider<MultihopOpenVpnConnectInteractor> multihopOpenVpnConnectInteractor,
      Provider<IKEv2ConnectInteractor> ikev2ConnectInteractor) {
    this.module = module;
    this.geoLocation = geoLocation;
    this.findServers = findServers;
    this.serversLocationUpdater = serversLocationUpdater;
    this.serversLocationRefresher = serversLocationRefresher;
    this.updateServers = updateServers;
    this.eventBus = eventBus;
    this.authStore = authStore;
    this.networkState = networkState;
    this.connectionInteractor = connectionInteractor;
    this.connector = connector;
    this.accountState = accountState;
    this.regionState = regionState;
    this.serverState = serverState;
    this.protocolState = protocolState;
    this.multihopOpenVpnConnectInteractor = multihopOpenVpnConnectInteractor;
    this.ikev2ConnectInteractor = ikev2ConnectInteractor;
  }

  public static VpnConnectionManager provide(VpnFeatureModule module,
      GeoLocationUseCase geoLocation, FindServers findServers,
      ServersLocationUpdater serversLocationUpdater, ServersLocationRefresher serversLocationRefresher,
      UpdateServers updateServers, EventBus eventBus, AuthStore authStore,
      NetworkState networkState, ConnectionInteractor connectionInteractor, Connector connector,
      AccountState accountState, RegionState regionState, ServerState serverState,
      ProtocolState protocolState, MultihopOpenVpnConnectInteractor multihopOpenVpnConnectInteractor,
      IKEv2ConnectInteractor ikev2ConnectInteractor) {
    // Forwards the arguments in the same order they were received. A null VpnConnectionManager
    // becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideVpnManager(
            geoLocation, findServers, serversLocationUpdater, serversLocationRefresher, updateServers,
            eventBus, authStore, networkState, connectionInteractor, connector, accountState,
            regionState, serverState, protocolState, multihopOpenVpnConnectInteractor,
            ikev2ConnectInteractor));
  }

  @Override
  public VpnConnectionManager get() {
    // Makes sixteen provider calls per get(), evaluated left to right. If any of them throws, the
    // later ones and the module call are never reached.
    return provide(module, geoLocation.get(), findServers.get(), serversLocationUpdater.get(),
        serversLocationRefresher.get(), updateServers.get(), eventBus.get(), authStore.get(),
        networkState.get(), connectionInteractor.get(), connector.get(), accountState.get(),
        regionState.get(), serverState.get(), protocolState.get(),
        multihopOpenVpnConnectInteractor.get(), ikev2ConnectInteractor.get());
  }
}
