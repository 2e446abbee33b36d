/*
 * Wraps the DataStore of ApiConfigurationProto in an ApiConfigurationRepository through
 * VpnStoreModule.provideApiConfigurationRepository. The store is fetched from its provider
 * whenever get() runs.
 */
package app.di2;

import com.velvivia.vpnsdk.data.ApiConfigurationProto;

import dagger.internal.Preconditions;
import app.repository.ApiConfigurationRepository;
import androidx.datastore.core.DataStore;

import javax.inject.Provider;

public final class ServerCacheFactory implements Provider<ApiConfigurationRepository> {
  private final VpnStoreModule module;

  /**
   * Whether this yields a shared store depends on its binding, since this class caches nothing.
   */
  private final Provider<DataStore<ApiConfigurationProto>> apiConfigurationProvider;

  public ServerCacheFactory(VpnStoreModule module,
      Provider<DataStore<ApiConfigurationProto>> apiConfigurationProvider) {
    this.module = module;
    this.apiConfigurationProvider = apiConfigurationProvider;
  }

  public static ApiConfigurationRepository provide(VpnStoreModule module,
      DataStore<ApiConfigurationProto> apiConfigurationStore) {
    // A null repository from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideApiConfigurationRepository(apiConfigurationStore));
  }

  @Override
  public ApiConfigurationRepository get() {
    // The store provider and the module are both called again on every get().
    return provide(module, apiConfigurationProvider.get());
  }
}
