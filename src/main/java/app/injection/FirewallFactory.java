package app.injection;

import dagger.internal.Preconditions;
import app.killswitch.interactor.KillSwitchStateUseCase;
import app.killswitch.interactor.StartKillSwitchUseCase;
import app.killswitch.interactor.StopKillSwitchUseCase;
import service.state.StatusStore;

import javax.inject.Provider;

/**
 * Supplies a KillSwitchStateUseCase by giving NetworkModule.provideFirewall a start use case, a
 * stop use case and a StatusStore. Each comes from its own provider, resolved anew on every get().
 * The static provideFirewall is the only place the module is called, and get() just gathers the
 * three inputs for it. Whether instances are shared depends on the providers.
 */
public final class FirewallFactory implements Provider<KillSwitchStateUseCase> {
  private final NetworkModule module;

  private final Provider<StartKillSwitchUseCase> tunnelProvider;

  private final Provider<StopKillSwitchUseCase> routeProvider;

  private final Provider<StatusStore> settingsProvider;

  public FirewallFactory(
      NetworkModule module,
      Provider<StartKillSwitchUseCase> tunnelProvider,
      Provider<StopKillSwitchUseCase> routeProvider,
      Provider<StatusStore> settingsProvider) {
    this.module = module;
    this.tunnelProvider = tunnelProvider;
    this.routeProvider = routeProvider;
    this.settingsProvider = settingsProvider;
  }

  public static FirewallFactory create(
      NetworkModule module,
      Provider<StartKillSwitchUseCase> tunnelProvider,
      Provider<StopKillSwitchUseCase> routeProvider,
      Provider<StatusStore> settingsProvider) {
    return new FirewallFactory(module, tunnelProvider, routeProvider, settingsProvider);
  }

  /**
   * Callable without a factory instance; a null from the module raises a NullPointerException
   * instead of being returned.
   */
  public static KillSwitchStateUseCase provideFirewall(
      NetworkModule instance,
      StartKillSwitchUseCase tunnel,
      StopKillSwitchUseCase route,
      StatusStore settings) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideFirewall(tunnel, route, settings));
  }

  @Override
  public KillSwitchStateUseCase get() {
    // The three providers are resolved left to right, start, stop and then settings, before the
    // module runs. If any of them throws, provideFirewall is never reached.
    return provideFirewall(module, tunnelProvider.get(), routeProvider.get(), settingsProvider.get());
  }
}
