package app.injection;

import dagger.internal.Preconditions;
import androidx.datastore.core.DataStore;
import repository.VpnPermissionRepository;

import com.velvivia.killswitch.data.VpnPermissionProto;

import javax.inject.Provider;

/**
 * Supplies the VpnPermissionRepository by giving ClientModule.provideClient the permission
 * DataStore drawn from permissionProvider. The static provideClient does the actual work, and
 * get() only resolves the store and forwards it. The store type taken here is the one
 * VpnPermissionFactory supplies.
 */
public final class ClientFactory implements Provider<VpnPermissionRepository> {
  private final ClientModule module;

  /**
   * Held as a Provider, not a store, so nothing is resolved at construction.
   */
  private final Provider<DataStore<VpnPermissionProto>> permissionProvider;

  public ClientFactory(
      ClientModule module,
      Provider<DataStore<VpnPermissionProto>> permissionProvider) {
    this.module = module;
    this.permissionProvider = permissionProvider;
  }

  public static ClientFactory create(
      ClientModule module,
      Provider<DataStore<VpnPermissionProto>> permissionProvider) {
    return new ClientFactory(module, permissionProvider);
  }

  /**
   * The permission store is handed to the module; the result passes through Preconditions.checkNotNullFromProvides.
   */
  public static VpnPermissionRepository provideClient(
      ClientModule instance, DataStore<VpnPermissionProto> permission) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideClient(permission));
  }

  @Override
  public VpnPermissionRepository get() {
    // The store is fetched on every call, so whether repeated get() calls share one store depends
    // entirely on permissionProvider.
    return provideClient(module, permissionProvider.get());
  }
}
