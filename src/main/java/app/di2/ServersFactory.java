/*
 * Supplies the DataStore of ServersProto by passing the Application from its provider to
 * VpnDataStoreModule.provideServerStore; get() and the static provide share this path.
 */
package app.di2;

import android.app.Application;

import com.velvivia.vpnsdk.data.ServersProto;

import dagger.internal.Preconditions;
import androidx.datastore.core.DataStore;

import javax.inject.Provider;

public final class ServersFactory implements Provider<DataStore<ServersProto>> {
  private final VpnDataStoreModule module;

  private final Provider<Application> applicationProvider;

  public ServersFactory(VpnDataStoreModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static DataStore<ServersProto> provide(VpnDataStoreModule module, Application application) {
    // A null store becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideServerStore(application));
  }

  @Override
  public DataStore<ServersProto> get() {
    // The Application is fetched and the module is called on every get().
    return provide(module, applicationProvider.get());
  }
}
