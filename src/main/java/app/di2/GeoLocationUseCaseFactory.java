package app.di2;

import app.account.TokenRefresher;
import app.config.SdkConfiguration;
import app.geolocation.GeoLocationUseCase;
import app.repository.ActiveUserSessionRepository;
import vpn.api.AuthTokenService;

/** Supplies the {@link GeoLocationUseCase} built by {@link AppModule#provideGeoLocationInteractor}. */
public final class GeoLocationUseCaseFactory {

  private GeoLocationUseCaseFactory() {
  }

  public static GeoLocationUseCase provide(AppModule module,
      AuthTokenService geoLocationGateway,
      ActiveUserSessionRepository userSessionRepository,
      SdkConfiguration sdkConfiguration,
      TokenRefresher tokenRefresher) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideGeoLocationInteractor(geoLocationGateway, userSessionRepository, sdkConfiguration, tokenRefresher));
  }
}
