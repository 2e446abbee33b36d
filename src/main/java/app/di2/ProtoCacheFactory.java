/*
 * Wraps the DataStore of DeviceUniqueIdProto in a DeviceUniqueIdRepository through
 * VpnStoreModule.provideDeviceUniqueIdRepository. The store comes from deviceUniqueIdProvider each
 * time get() runs.
 */
package app.di2;

import com.velvivia.vpnsdk.data.DeviceUniqueIdProto;

import dagger.internal.Preconditions;
import app.repository.DeviceUniqueIdRepository;
import androidx.datastore.core.DataStore;

import javax.inject.Provider;

public final class ProtoCacheFactory implements Provider<DeviceUniqueIdRepository> {
  private final VpnStoreModule module;

  /**
   * Whether this yields one shared store or a new one depends on how the provider is bound, not on
   * this class.
   */
  private final Provider<DataStore<DeviceUniqueIdProto>> deviceUniqueIdProvider;

  public ProtoCacheFactory(VpnStoreModule module,
      Provider<DataStore<DeviceUniqueIdProto>> deviceUniqueIdProvider) {
    this.module = module;
    this.deviceUniqueIdProvider = deviceUniqueIdProvider;
  }

  public static DeviceUniqueIdRepository provide(VpnStoreModule module,
      DataStore<DeviceUniqueIdProto> deviceUniqueIdStore) {
    // A null repository becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideDeviceUniqueIdRepository(deviceUniqueIdStore));
  }

  @Override
  public DeviceUniqueIdRepository get() {
    // The store is fetched before the module runs, on every call.
    return provide(module, deviceUniqueIdProvider.get());
  }
}
