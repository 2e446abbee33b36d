/*
 * Supplies the CredentialsRepository by passing the Application from its provider to
 * VpnStoreModule.provideLegacyPreferences.
 */
package app.di2;

import android.app.Application;

import dagger.internal.Preconditions;
import app.repository.CredentialsRepository;

import javax.inject.Provider;

public final class PreferencesFactory implements Provider<CredentialsRepository> {
  private final VpnStoreModule module;

  private final Provider<Application> applicationProvider;

  public PreferencesFactory(VpnStoreModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static CredentialsRepository provide(VpnStoreModule module, Application application) {
    // A null repository from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideLegacyPreferences(application));
  }

  @Override
  public CredentialsRepository get() {
    // The Application is fetched and the module is called on each get(); nothing is kept between
    // calls.
    return provide(module, applicationProvider.get());
  }
}
