package app.injection;

import dagger.internal.Preconditions;
import service.state.ServiceActionSource;

import android.content.Context;

import javax.inject.Provider;

/**
 * Supplies the ServiceActionSource by passing a Context to StorageModule.providePreferenceStore.
 * get() resolves contextProvider on each call and forwards it to the static method.
 */
public final class PreferenceStoreFactory implements Provider<ServiceActionSource> {
  private final StorageModule module;

  private final Provider<Context> contextProvider;

  public PreferenceStoreFactory(
      StorageModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static PreferenceStoreFactory create(
      StorageModule module,
      Provider<Context> contextProvider) {
    return new PreferenceStoreFactory(module, contextProvider);
  }

  /**
   * Callable without an instance; a null from the module is turned into a NullPointerException,
   * not returned.
   */
  public static ServiceActionSource providePreferenceStore(StorageModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(
        instance.providePreferenceStore(context));
  }

  @Override
  public ServiceActionSource get() {
    return providePreferenceStore(module, contextProvider.get());
  }
}
