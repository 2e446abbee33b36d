/*
 * Hands out the VpnManager2 returned by VpnFeatureModule.provideVpnApi. The static create wraps a
 * module in a new factory, and get() goes through provide.
 */
package app.di2;

import dagger.internal.Preconditions;
import app.vpn3.VpnManager2;

import javax.inject.Provider;

public final class ExecutorFactory implements Provider<VpnManager2> {
  private final VpnFeatureModule module;

  public ExecutorFactory(VpnFeatureModule module) {
    this.module = module;
  }

  public static ExecutorFactory create(VpnFeatureModule module) {
    return new ExecutorFactory(module);
  }

  public static VpnManager2 provide(VpnFeatureModule module) {
    // A null VpnManager2 from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideVpnApi());
  }

  @Override
  public VpnManager2 get() {
    return provide(module);
  }
}
