package app.di2;

import com.velvivia.vpnsdk.data.ServersProto;

import app.repository.ConnectionStore;

import javax.inject.Provider;

import androidx.datastore.core.DataStore;

/** Supplies the {@link ConnectionStore} built by {@link VpnStoreModule}. */
public final class ServerListFactory implements Provider<ConnectionStore> {

  private final VpnStoreModule module;
  private final Provider<DataStore<ServersProto>> serversProvider;


  public ServerListFactory(VpnStoreModule module,
      Provider<DataStore<ServersProto>> serversProvider) {
    this.module = module;
    this.serversProvider = serversProvider;
  }

  /**
   * The module builds the repository from the datastore, and Preconditions.checkNotNullFromProvides wraps the result before it
   * is returned.
   */
  public static ConnectionStore provide(VpnStoreModule module,
      DataStore<ServersProto> dataStore) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.provideServersRepository(dataStore));
  }

  @Override
  public ConnectionStore get() {
    // A datastore is requested from the provider on every call, and nothing is cached between
    // calls.
    return provide(module, serversProvider.get());
  }

}
