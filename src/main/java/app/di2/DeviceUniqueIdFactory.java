/*
 * Supplies the DataStore of DeviceUniqueIdProto by giving the Application from its provider to
 * VpnDataStoreModule.provideDeviceUniqueIdStore; get() and the static provide share this path.
 */
package app.di2;

import android.app.Application;

import com.velvivia.vpnsdk.data.DeviceUniqueIdProto;

import dagger.internal.Preconditions;
import androidx.datastore.core.DataStore;

import javax.inject.Provider;

public final class DeviceUniqueIdFactory implements Provider<DataStore<DeviceUniqueIdProto>> {
  private final VpnDataStoreModule module;

  private final Provider<Application> applicationProvider;

  public DeviceUniqueIdFactory(VpnDataStoreModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static DataStore<DeviceUniqueIdProto> provide(VpnDataStoreModule module,
      Application application) {
    // A null store from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideDeviceUniqueIdStore(application));
  }

  @Override
  public DataStore<DeviceUniqueIdProto> get() {
    // The Application is fetched and the module is called on every get().
    return provide(module, applicationProvider.get());
  }
}
