package app.injection;

import dagger.internal.Preconditions;
import app.killswitch.interactor.StartKillSwitchUseCase;
import repository.VpnPermissionRepository;
import service.state.ServiceController;

import javax.inject.Provider;

/**
 * Supplies a StartKillSwitchUseCase by giving NetworkModule.provideTunnel a ServiceController and
 * a VpnPermissionRepository. Each comes from a provider resolved on every get(). The repository
 * type is the one ClientFactory supplies.
 */
public final class TunnelFactory implements Provider<StartKillSwitchUseCase> {
  private final NetworkModule module;

  private final Provider<ServiceController> storageProvider;

  private final Provider<VpnPermissionRepository> profileProvider;

  public TunnelFactory(
      NetworkModule module,
      Provider<ServiceController> storageProvider,
      Provider<VpnPermissionRepository> profileProvider) {
    this.module = module;
    this.storageProvider = storageProvider;
    this.profileProvider = profileProvider;
  }

  public static TunnelFactory create(
      NetworkModule module,
      Provider<ServiceController> storageProvider,
      Provider<VpnPermissionRepository> profileProvider) {
    return new TunnelFactory(module, storageProvider, profileProvider);
  }

  /**
   * Callable without a factory instance; a null from the module raises a NullPointerException
   * rather than being returned.
   */
  public static StartKillSwitchUseCase provideTunnel(
      NetworkModule instance, ServiceController storage, VpnPermissionRepository vpnPermissionRepository) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideTunnel(storage, vpnPermissionRepository));
  }

  @Override
  public StartKillSwitchUseCase get() {
    // The controller is resolved before the repository, and if either provider throws, the module
    // is not called.
    return provideTunnel(module, storageProvider.get(), profileProvider.get());
  }
}
