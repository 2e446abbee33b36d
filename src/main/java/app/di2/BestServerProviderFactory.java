package app.di2;

import app.account.BestServerProvider;
import app.repository.ActiveUserSessionRepository;
import app.repository.ConnectionStore;
import vpn.api.AuthTokenService;

/** Supplies the {@link BestServerProvider} built by {@link AppModule#provideObtainBestServerInteractor}. */
public final class BestServerProviderFactory {

  private BestServerProviderFactory() {
  }

  public static BestServerProvider provide(AppModule module,
      AuthTokenService geoLocationGateway,
      ConnectionStore serversRepository,
      ActiveUserSessionRepository userSessionRepository) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideObtainBestServerInteractor(geoLocationGateway, serversRepository, userSessionRepository));
  }
}
