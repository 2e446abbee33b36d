/*
 * Supplies the DataStore of UserCredentialsProto by giving the Application from its provider to
 * VpnDataStoreModule.provideUserCredentialsStore; get() and the static provide share this path.
 */
package app.di2;

import android.app.Application;

import com.velvivia.vpnsdk.data.UserCredentialsProto;

import dagger.internal.Preconditions;
import androidx.datastore.core.DataStore;

import javax.inject.Provider;

public final class UserCredentialsFactory implements Provider<DataStore<UserCredentialsProto>> {
  private final VpnDataStoreModule module;

  private final Provider<Application> applicationProvider;

  public UserCredentialsFactory(VpnDataStoreModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static DataStore<UserCredentialsProto> provide(VpnDataStoreModule module,
      Application application) {
    // A null store from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideUserCredentialsStore(application));
  }

  @Override
  public DataStore<UserCredentialsProto> get() {
    // The Application is fetched and the module is called on every get().
    return provide(module, applicationProvider.get());
  }
}
