/*
 * Supplies the DataStore of ApiConfigurationProto by giving the Application from its provider to
 * VpnDataStoreModule.provideApiConfigurationStore; get() and the static provide share this path.
 */
package app.di2;

import android.app.Application;

import com.velvivia.vpnsdk.data.ApiConfigurationProto;

import dagger.internal.Preconditions;
import androidx.datastore.core.DataStore;

import javax.inject.Provider;

public final class ApiConfigurationFactory implements Provider<DataStore<ApiConfigurationProto>> {
  private final VpnDataStoreModule module;

  private final Provider<Application> applicationProvider;

  public ApiConfigurationFactory(VpnDataStoreModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static DataStore<ApiConfigurationProto> provide(VpnDataStoreModule module,
      Application application) {
    // A null store from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideApiConfigurationStore(application));
  }

  @Override
  public DataStore<ApiConfigurationProto> get() {
    // The provider and the module are both called again on every get().
    return provide(module, applicationProvider.get());
  }
}
