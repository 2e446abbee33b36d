package app.injection;

import dagger.internal.Preconditions;
import app.killswitch.interactor.StopKillSwitchVpnUseCase;
import service.state.ServiceActionSource;

import javax.inject.Provider;

/**
 * Supplies a StopKillSwitchVpnUseCase by handing a ServiceActionSource to
 * NetworkModule.provideDns. get() resolves preferenceProvider on each call and forwards it, with
 * the module given at construction, to the static provideDns. A null module result raises a
 * NullPointerException.
 */
public final class DnsFactory implements Provider<StopKillSwitchVpnUseCase> {
  private final NetworkModule module;

  /**
   * Held as a Provider, not a value, so the ServiceActionSource is fetched only when get() runs.
   */
  private final Provider<ServiceActionSource> preferenceProvider;

  public DnsFactory(
      NetworkModule module,
      Provider<ServiceActionSource> preferenceProvider) {
    this.module = module;
    this.preferenceProvider = preferenceProvider;
  }

  public static DnsFactory create(
      NetworkModule module,
      Provider<ServiceActionSource> preferenceProvider) {
    return new DnsFactory(module, preferenceProvider);
  }

  /**
   * Usable without an instance; the result passes through Preconditions.checkNotNullFromProvides.
   */
  public static StopKillSwitchVpnUseCase provideDns(
      NetworkModule instance, ServiceActionSource preference) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideDns(preference));
  }

  @Override
  public StopKillSwitchVpnUseCase get() {
    return provideDns(module, preferenceProvider.get());
  }
}
