package app.injection;

import dagger.internal.Preconditions;
import service.state.ServiceController;

import android.content.Context;

import javax.inject.Provider;

/**
 * Supplies a ServiceController by passing a Context to StorageModule.provideStorage. get()
 * resolves contextProvider on each call and forwards it, together with the stored module, to the
 * static provideStorage. A null result from the module raises a NullPointerException. Whether
 * repeated calls return one controller depends on the module and the context provider.
 */
public final class ContextProviderFactory implements Provider<ServiceController> {
  private final StorageModule module;

  private final Provider<Context> contextProvider;

  public ContextProviderFactory(
      StorageModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static ContextProviderFactory create(
      StorageModule module,
      Provider<Context> contextProvider) {
    return new ContextProviderFactory(module, contextProvider);
  }

  /**
   * Usable without an instance; the result passes through Preconditions.checkNotNullFromProvides.
   */
  public static ServiceController provideStorage(StorageModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideStorage(context));
  }

  @Override
  public ServiceController get() {
    // The Context is resolved here, per call, and never in the constructor.
    return provideStorage(module, contextProvider.get());
  }
}
