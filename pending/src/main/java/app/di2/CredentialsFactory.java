package app.di2;

import android.app.Application;

import com.velvivia.vpnsdk.data.UserCredentialsProto;

import repository.CredentialsRepository;

import javax.inject.Provider;

import m0.f_2;

/** Supplies the {@link CredentialsRepository} built by {@link VpnStoreModule}. */
public final class CredentialsFactory implements Provider<CredentialsRepository> {
  private final VpnStoreModule module;
  private final Provider<Application> applicationProvider;
  private final Provider<f_2<UserCredentialsProto>> credentialsProvider;

  public CredentialsFactory(
      VpnStoreModule module,
      Provider<Application> applicationProvider,
      Provider<f_2<UserCredentialsProto>> credentialsProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.credentialsProvider = credentialsProvider;
  }

  /**
   * The application and the datastore reach provideUserCredentialsRepository in that order. The
   * module's result is wrapped by Y9.b_2.c.
   */
  public static CredentialsRepository provide(VpnStoreModule module,
      Application application, f_2<UserCredentialsProto> dataStore) {
    return Y9.b_2.c(
        module.provideUserCredentialsRepository(application, dataStore));
  }

  @Override
  public CredentialsRepository get() {
    // Both dependencies are resolved on each call, so any reuse of a single instance has to come
    // from the providers themselves.
    return provide(module, applicationProvider.get(), credentialsProvider.get());
  }

}
