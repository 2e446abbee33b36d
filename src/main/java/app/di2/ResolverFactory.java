package app.di2;

import javax.inject.Provider;

import vpn.api.AccountService;
import app.account.DeviceInfoProvider;
import app.interactor.user.CreateAccountInteractor;

/** Supplies the {@link CreateAccountInteractor} built by {@link AppModule}. */
public final class ResolverFactory implements Provider<CreateAccountInteractor> {

  private final AppModule module;
  private final Provider<AccountService> adapterProvider;
  private final Provider<DeviceInfoProvider> resolverProvider;

  public ResolverFactory(AppModule module,
      Provider<AccountService> adapterProvider,
      Provider<DeviceInfoProvider> resolverProvider) {
    this.module = module;
    this.adapterProvider = adapterProvider;
    this.resolverProvider = resolverProvider;
  }

  /**
   * The account gateway and the device information are handed to provideDeviceAccountInteractor in
   * that order, and the result is wrapped by Preconditions.checkNotNullFromProvides.
   */
  public static CreateAccountInteractor provide(AppModule module,
      AccountService gateway, DeviceInfoProvider deviceInfoResolver) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module
        .provideDeviceAccountInteractor(gateway, deviceInfoResolver));
  }

  @Override
  public CreateAccountInteractor get() {
    // Both providers are resolved on each call; this factory holds no instance between calls.
    return provide(module, adapterProvider.get(), resolverProvider.get());
  }

}
