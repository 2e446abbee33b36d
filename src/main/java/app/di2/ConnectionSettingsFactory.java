package app.di2;

import app.account.DnsListProvider;
import app.repository.ApiConfigurationRepository;

/** Supplies the {@link DnsListProvider} built by {@link AppModule#provideGetDnsListInteractor}. */
public final class ConnectionSettingsFactory {

  private ConnectionSettingsFactory() {
  }

  public static DnsListProvider provide(AppModule module,
      ApiConfigurationRepository apiConfigurationRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideGetDnsListInteractor(apiConfigurationRepository));
  }
}
