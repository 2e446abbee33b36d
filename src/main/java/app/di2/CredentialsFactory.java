/*
 * Builds the CredentialsRepository: get pulls the Application and the DataStore of
 * UserCredentialsProto from their providers and passes them with the VpnStoreModule to the static
 * provide, which delegates to provideUserCredentialsRepository and rejects a null result.
 */
package app.di2;

import android.app.Application;

import com.velvivia.vpnsdk.data.UserCredentialsProto;

import app.repository.CredentialsRepository;

import javax.inject.Provider;

import androidx.datastore.core.DataStore;

/** Supplies the {@link CredentialsRepository} built by {@link VpnStoreModule}. */
public final class CredentialsFactory implements Provider<CredentialsRepository> {
  private final VpnStoreModule module;
  private final Provider<Application> applicationProvider;
  /**
   * Supplies the DataStore<UserCredentialsProto> that becomes the repository's second argument.
   */
  private final Provider<DataStore<UserCredentialsProto>> credentialsProvider;

  public CredentialsFactory(
      VpnStoreModule module,
      Provider<Application> applicationProvider,
      Provider<DataStore<UserCredentialsProto>> credentialsProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.credentialsProvider = credentialsProvider;
  }

  /**
   * The application and the datastore reach provideUserCredentialsRepository in that order. The
   * module's result is wrapped by Preconditions.checkNotNullFromProvides.
   */
  public static CredentialsRepository provide(VpnStoreModule module,
      Application application, DataStore<UserCredentialsProto> dataStore) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideUserCredentialsRepository(application, dataStore));
  }

  @Override
  public CredentialsRepository get() {
    // If provideUserCredentialsRepository returns null, the NullPointerException surfaces from
    // this call, after both providers have already been resolved.
    return provide(module, applicationProvider.get(), credentialsProvider.get());
  }

}
