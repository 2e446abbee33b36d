/*
 * Produces the RefreshTokenInteractor through AppModule.provideExternalConfigurationUpdater. It
 * combines a TokenRefresher and an UpdateResultSource, each taken from a provider when get() runs.
 */
package app.di2;

import app.account.TokenRefresher;
import app.account.UpdateResultSource;
import dagger.internal.Preconditions;
import app.login.RefreshTokenInteractor;

import javax.inject.Provider;

public final class ConfigStoreFactory implements Provider<RefreshTokenInteractor> {
  private final AppModule module;

  /**
   * Supplies the TokenRefresher.
   */
  private final Provider<TokenRefresher> clientConfigProvider;

  /**
   * Supplies the UpdateResultSource.
   */
  private final Provider<UpdateResultSource> clientStateProvider;

  public ConfigStoreFactory(AppModule module, Provider<TokenRefresher> clientConfigProvider,
      Provider<UpdateResultSource> clientStateProvider) {
    this.module = module;
    this.clientConfigProvider = clientConfigProvider;
    this.clientStateProvider = clientStateProvider;
  }

  public static RefreshTokenInteractor provide(AppModule module, TokenRefresher clientConfig,
      UpdateResultSource clientState) {
    // A null result from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideExternalConfigurationUpdater(clientConfig, clientState));
  }

  @Override
  public RefreshTokenInteractor get() {
    // Both providers are called on each get(), TokenRefresher first.
    return provide(module, clientConfigProvider.get(), clientStateProvider.get());
  }
}
