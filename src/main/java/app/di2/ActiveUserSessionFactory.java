/*
 * Supplies the DataStore of ActiveUserSessionProto by passing the Application from its provider to
 * VpnDataStoreModule.provideActiveUserSessionStore; the static provide and get() share this one
 * path.
 */
package app.di2;

import android.app.Application;

import com.velvivia.vpnsdk.data.ActiveUserSessionProto;

import dagger.internal.Preconditions;
import androidx.datastore.core.DataStore;

import javax.inject.Provider;

public final class ActiveUserSessionFactory implements Provider<DataStore<ActiveUserSessionProto>> {
  private final VpnDataStoreModule module;

  private final Provider<Application> applicationProvider;

  public ActiveUserSessionFactory(VpnDataStoreModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static DataStore<ActiveUserSessionProto> provide(VpnDataStoreModule module,
      Application application) {
    // A null store from the module becomes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(module.provideActiveUserSessionStore(application));
  }

  @Override
  public DataStore<ActiveUserSessionProto> get() {
    // The Application is fetched on each call, and the module method runs each time.
    return provide(module, applicationProvider.get());
  }
}
