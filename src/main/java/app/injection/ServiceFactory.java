package app.injection;

import dagger.internal.Preconditions;
import app.notification.binding.ServiceBinding;

import javax.inject.Provider;

/**
 * Supplies the ServiceBinding from ServiceModule. get() forwards the module it got at construction
 * to the static method, and a null result raises a NullPointerException.
 */
public final class ServiceFactory implements Provider<ServiceBinding> {
  private final ServiceModule module;

  public ServiceFactory(ServiceModule module) {
    this.module = module;
  }

  /**
   * The module result passes through Preconditions.checkNotNullFromProvides.
   */
  public static ServiceBinding provideService(ServiceModule instance) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideService());
  }

  @Override
  public ServiceBinding get() {
    return provideService(module);
  }
}
