package app.di2;

import com.velvivia.vpnsdk.data.ApiConfigurationProto;

import dagger.internal.Preconditions;
import app.repository.ApiConfigurationRepository;
import app.store.ProtoStore;

import javax.inject.Provider;

/**
 * Supplies the ApiConfigurationRepository from VpnStoreModule, wrapping the ApiConfigurationProto
 * store. Each get() resolves the store provider and calls the module again.
 */
public final class ServerCacheFactory implements Provider<ApiConfigurationRepository> {
  private final VpnStoreModule module;

  private final Provider<ProtoStore<ApiConfigurationProto>> apiConfigurationProvider;

  public ServerCacheFactory(VpnStoreModule module,
      Provider<ProtoStore<ApiConfigurationProto>> apiConfigurationProvider) {
    this.module = module;
    this.apiConfigurationProvider = apiConfigurationProvider;
  }

  /**
   * The store goes to provideApiConfigurationRepository, and the result passes through
   * Factories.checkNotNull.
   */
  public static ApiConfigurationRepository provide(VpnStoreModule module,
      ProtoStore<ApiConfigurationProto> apiConfigurationStore) {
    return Preconditions.checkNotNullFromProvides(module.provideApiConfigurationRepository(apiConfigurationStore));
  }

  @Override
  public ApiConfigurationRepository get() {
    return provide(module, apiConfigurationProvider.get());
  }
}
