/*
 * Produces the StateMonitor by giving a StateSource from its provider to
 * VpnFeatureModule.provideListenResetManager.
 */
package app.di2;

import app.connect.result.StateSource;
import dagger.internal.Preconditions;
import app.vpn.state.StateMonitor;

import javax.inject.Provider;

public final class StateMonitorFactory implements Provider<StateMonitor> {
  private final VpnFeatureModule module;

  private final Provider<StateSource> stateSourceProvider;

  public StateMonitorFactory(VpnFeatureModule module,
      Provider<StateSource> stateSourceProvider) {
    this.module = module;
    this.stateSourceProvider = stateSourceProvider;
  }

  public static StateMonitor provide(VpnFeatureModule module, StateSource stateSource) {
    // A null StateMonitor from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideListenResetManager(stateSource));
  }

  @Override
  public StateMonitor get() {
    // The StateSource is fetched anew on every call, and the module runs each time.
    return provide(module, stateSourceProvider.get());
  }
}
