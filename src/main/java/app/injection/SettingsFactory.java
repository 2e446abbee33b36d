package app.injection;

import dagger.internal.Preconditions;
import service.state.StatusStore;

import javax.inject.Provider;

/**
 * Supplies the StatusStore from StorageModule, which takes no inputs. get() forwards the module it
 * got at construction to the static method, and a null module result raises a
 * NullPointerException.
 */
public final class SettingsFactory implements Provider<StatusStore> {
  private final StorageModule module;

  public SettingsFactory(StorageModule module) {
    this.module = module;
  }

  public static SettingsFactory create(StorageModule module) {
    return new SettingsFactory(module);
  }

  /**
   * The module result passes through Preconditions.checkNotNullFromProvides before return.
   */
  public static StatusStore provideSettings(StorageModule instance) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideSettings());
  }

  @Override
  public StatusStore get() {
    return provideSettings(module);
  }
}
