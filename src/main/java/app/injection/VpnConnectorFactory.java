package app.injection;

import dagger.internal.Preconditions;
import app.killswitch.interactor.VpnConnector;
import service.state.StatusStore;

import javax.inject.Provider;

/**
 * Supplies a VpnConnector by giving NetworkModule.provideVpnConnector a StatusStore. get()
 * resolves settingsProvider on every call and forwards it to the static method.
 */
public final class VpnConnectorFactory implements Provider<VpnConnector> {
  private final NetworkModule module;

  private final Provider<StatusStore> settingsProvider;

  public VpnConnectorFactory(NetworkModule module, Provider<StatusStore> settingsProvider) {
    this.module = module;
    this.settingsProvider = settingsProvider;
  }

  public static VpnConnectorFactory create(
      NetworkModule module, Provider<StatusStore> settingsProvider) {
    return new VpnConnectorFactory(module, settingsProvider);
  }

  /**
   * Callable without an instance; a null from the module raises a NullPointerException rather than
   * reaching the caller.
   */
  public static VpnConnector provideVpnConnector(NetworkModule instance, StatusStore settings) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideVpnConnector(settings));
  }

  @Override
  public VpnConnector get() {
    return provideVpnConnector(module, settingsProvider.get());
  }
}
