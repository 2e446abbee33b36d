/*
 * Builds the ActiveUserSessionRepository through VpnStoreModule.provideActiveUserSessionRepository
 * from the session datastore, the Application and the SdkConfiguration. get resolves the three
 * providers and the static provide forwards the values in that order, rejecting a null result.
 */
package app.di2;

import android.app.Application;

import com.velvivia.vpnsdk.data.ActiveUserSessionProto;

import javax.inject.Provider;

import androidx.datastore.core.DataStore;
import app.config.SdkConfiguration;
import app.repository.ActiveUserSessionRepository;

/** Supplies the {@link ActiveUserSessionRepository} built by {@link VpnStoreModule}. */
public final class SessionFactory implements Provider<ActiveUserSessionRepository> {
  private final VpnStoreModule module;
  /**
   * Supplies the DataStore of ActiveUserSessionProto; it is the first argument of provide, ahead
   * of the Application.
   */
  private final Provider<DataStore<ActiveUserSessionProto>> activeSessionProvider;
  private final Provider<Application> applicationProvider;
  private final Provider<SdkConfiguration> sessionManagerProvider;

  public SessionFactory(
      VpnStoreModule module,
      Provider<DataStore<ActiveUserSessionProto>> activeSessionProvider,
      Provider<Application> applicationProvider,
      Provider<SdkConfiguration> sessionManagerProvider) {
    this.module = module;
    this.activeSessionProvider = activeSessionProvider;
    this.applicationProvider = applicationProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  /**
   * The datastore parameter is named repository and the SdkConfiguration arrives as
   * sessionManager; a null from the module becomes a NullPointerException here.
   */
  public static ActiveUserSessionRepository provide(VpnStoreModule module,
      DataStore<ActiveUserSessionProto> repository,
      Application application, SdkConfiguration sessionManager) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideActiveUserSessionRepository(repository, application, sessionManager));
  }

  @Override
  public ActiveUserSessionRepository get() {
    // Every provider is resolved again on each call, so repeated calls can yield distinct
    // repositories unless the module or Preconditions.checkNotNullFromProvides returns a shared one.
    return provide(module, activeSessionProvider.get(), applicationProvider.get(),
        sessionManagerProvider.get());
  }

}
