/*
 * Exposes the Application held by VpnFeatureModule as a provider. create, the constructor and
 * get() all end in the static provide, which reads module.getApplication().
 */
package app.di2;

import android.app.Application;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationFactory implements Provider<Application> {
  private final VpnFeatureModule module;

  public ApplicationFactory(VpnFeatureModule module) {
    this.module = module;
  }

  public static ApplicationFactory create(VpnFeatureModule module) {
    return new ApplicationFactory(module);
  }

  public static Application provide(VpnFeatureModule module) {
    // Throws NullPointerException if the module returns no Application.
    return Preconditions.checkNotNullFromProvides(module.getApplication());
  }

  @Override
  public Application get() {
    return provide(module);
  }
}
