/*
 * Supplies the ConnectionInfoRepository from VpnStoreModule.provideNoOpRepository, which takes no
 * arguments. create builds the factory around a module.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.repository.ConnectionInfoRepository;

import javax.inject.Provider;

public final class ThreadPoolFactory implements Provider<ConnectionInfoRepository> {
  private final VpnStoreModule module;

  public ThreadPoolFactory(VpnStoreModule module) {
    this.module = module;
  }

  public static ThreadPoolFactory create(VpnStoreModule module) {
    return new ThreadPoolFactory(module);
  }

  public static ConnectionInfoRepository provide(VpnStoreModule module) {
    // A null repository from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideNoOpRepository());
  }

  @Override
  public ConnectionInfoRepository get() {
    // Calls the module on every get(), since nothing is cached here.
    return provide(module);
  }
}
