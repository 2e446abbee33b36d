package app.injection;

import dagger.internal.Preconditions;
import app.killswitch.control.KillSwitchManager;
import service.state.ServiceActionSource;
import service.state.StatusFlowProvider;
import service.state.StatusStore;

import javax.inject.Provider;

/**
 * Supplies the KillSwitchManager by feeding AppModule.provideKillSwitchManager a
 * StatusFlowProvider, a ServiceActionSource and a StatusStore. Each comes from a provider resolved
 * on every get().
 */
public final class KillSwitchManagerFactory implements Provider<KillSwitchManager> {
  private final AppModule module;

  /**
   * The field names do not follow the types: stateProvider feeds the StatusFlowProvider argument,
   * connectionProvider the ServiceActionSource, and routeProvider the StatusStore.
   */
  private final Provider<StatusFlowProvider> stateProvider;

  private final Provider<ServiceActionSource> connectionProvider;

  private final Provider<StatusStore> routeProvider;

  public KillSwitchManagerFactory(
      AppModule module,
      Provider<StatusFlowProvider> stateProvider,
      Provider<ServiceActionSource> connectionProvider,
      Provider<StatusStore> routeProvider) {
    this.module = module;
    this.stateProvider = stateProvider;
    this.connectionProvider = connectionProvider;
    this.routeProvider = routeProvider;
  }

  /**
   * Static path usable without a factory instance; Preconditions.checkNotNullFromProvides wraps the module result before returning
   * it.
   */
  public static KillSwitchManager provideKillSwitchManager(
      AppModule instance,
      StatusFlowProvider connectivityObserver,
      ServiceActionSource preferenceStore,
      StatusStore settings) {
    return Preconditions.checkNotNullFromProvides(
      instance.provideKillSwitchManager(
          connectivityObserver,
          preferenceStore,
          settings
      )
    );
  }

  @Override
  public KillSwitchManager get() {
    // The providers are resolved left to right in parameter order. Swapping them would not
    // compile, because each argument has a distinct type.
    return provideKillSwitchManager(module, stateProvider.get(), connectionProvider.get(), routeProvider.get());
  }
}
