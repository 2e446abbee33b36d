/*
 * Supplies the Application held by SystemServiceModule. get() forwards the module it got at
 * construction to the static provideApplication, so both paths give the same result. Nothing is
 * cached, so each get() asks the module again.
 */
package app.injection;

import dagger.internal.Preconditions;

import android.app.Application;

import javax.inject.Provider;

public final class ApplicationFactory implements Provider<Application> {
  private final SystemServiceModule module;

  public ApplicationFactory(SystemServiceModule module) {
    this.module = module;
  }

  public static ApplicationFactory create(SystemServiceModule module) {
    return new ApplicationFactory(module);
  }

  /**
   * Usable without a factory instance; the result passes through Preconditions.checkNotNullFromProvides.
   */
  public static Application provideApplication(SystemServiceModule instance) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideApplication());
  }

  @Override
  public Application get() {
    return provideApplication(module);
  }
}
