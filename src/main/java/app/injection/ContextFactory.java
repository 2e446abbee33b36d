package app.injection;

import dagger.internal.Preconditions;

import android.content.Context;

import javax.inject.Provider;

/**
 * Supplies the Context from SystemServiceModule through the static provideContext. get() only
 * forwards the module it got at construction, and every call asks the module again. A null module
 * result raises a NullPointerException rather than returning null.
 */
public final class ContextFactory implements Provider<Context> {
  private final SystemServiceModule module;

  public ContextFactory(SystemServiceModule module) {
    this.module = module;
  }

  public static ContextFactory create(SystemServiceModule module) {
    return new ContextFactory(module);
  }

  /**
   * The module result passes through Preconditions.checkNotNullFromProvides before return.
   */
  public static Context provideContext(SystemServiceModule instance) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideContext());
  }

  @Override
  public Context get() {
    return provideContext(module);
  }
}
