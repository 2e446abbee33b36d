package app.di2;

import app.config.SdkConfiguration;

import app.repository.SessionRepository;

import javax.inject.Provider;

/** Supplies the {@link SessionRepository} built by {@link VpnStoreModule}. */
public final class DataSourceFactory implements Provider<SessionRepository> {
  private final VpnStoreModule module;
  private final Provider<SdkConfiguration> sessionProvider;

  public DataSourceFactory(
      VpnStoreModule module, Provider<SdkConfiguration> sessionProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
  }

  /**
   * The module's repository goes through Preconditions.checkNotNullFromProvides before it is returned, the same as in every
   * other factory here.
   */
  public static SessionRepository provide(
      VpnStoreModule module, SdkConfiguration sdkConfiguration) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideOptionalRepository(sdkConfiguration));
  }

  @Override
  public SessionRepository get() {
    // The configuration is fetched from its provider on every call, and nothing is held between
    // calls.
    return provide(module, sessionProvider.get());
  }
}
