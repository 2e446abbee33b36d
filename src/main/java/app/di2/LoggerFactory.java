/*
 * Exposes the SdkConfiguration held by VpnFeatureModule through getSdkConfiguration. create builds
 * a factory around a module, and get() delegates to provide.
 */
package app.di2;

import app.config.SdkConfiguration;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LoggerFactory implements Provider<SdkConfiguration> {
  private final VpnFeatureModule module;

  public LoggerFactory(VpnFeatureModule module) {
    this.module = module;
  }

  public static LoggerFactory create(VpnFeatureModule module) {
    return new LoggerFactory(module);
  }

  public static SdkConfiguration provide(VpnFeatureModule module) {
    // Throws NullPointerException if the module returns no configuration.
    return Preconditions.checkNotNullFromProvides(module.getSdkConfiguration());
  }

  @Override
  public SdkConfiguration get() {
    return provide(module);
  }
}
