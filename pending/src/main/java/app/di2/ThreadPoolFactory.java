package app.di2;

import app.inject.Factories;
import app.repository.ConnectionInfoRepository;

import javax.inject.Provider;

/**
 * Supplies the ConnectionInfoRepository from VpnStoreModule.provideNoOpRepository. It has no
 * dependencies.
 */
public final class ThreadPoolFactory implements Provider<ConnectionInfoRepository> {
  private final VpnStoreModule module;

  public ThreadPoolFactory(VpnStoreModule module) {
    this.module = module;
  }

  /**
   * Creates a factory bound to the given module.
   */
  public static ThreadPoolFactory create(VpnStoreModule module) {
    return new ThreadPoolFactory(module);
  }

  /**
   * Returns the module's result after Factories.checkNotNull.
   */
  public static ConnectionInfoRepository provide(VpnStoreModule module) {
    return Factories.checkNotNull(module.provideNoOpRepository());
  }

  @Override
  public ConnectionInfoRepository get() {
    return provide(module);
  }
}
