package app.injection;

import dagger.internal.Preconditions;
import app.killswitch.interactor.StopKillSwitchUseCase;
import service.state.ServiceController;

import javax.inject.Provider;

/**
 * Supplies a StopKillSwitchUseCase by handing a ServiceController to NetworkModule.provideRoute.
 * get() resolves storageProvider on every call, so a fresh controller may be passed each time,
 * depending on that provider. The work is done in the static provideRoute.
 */
public final class RouteFactory implements Provider<StopKillSwitchUseCase> {
  private final NetworkModule module;

  private final Provider<ServiceController> storageProvider;

  public RouteFactory(NetworkModule module, Provider<ServiceController> storageProvider) {
    this.module = module;
    this.storageProvider = storageProvider;
  }

  public static RouteFactory create(
      NetworkModule module, Provider<ServiceController> storageProvider) {
    return new RouteFactory(module, storageProvider);
  }

  /**
   * The module result passes through Preconditions.checkNotNullFromProvides before return.
   */
  public static StopKillSwitchUseCase provideRoute(NetworkModule instance, ServiceController storage) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideRoute(storage));
  }

  @Override
  public StopKillSwitchUseCase get() {
    return provideRoute(module, storageProvider.get());
  }
}
