package app.injection;

import dagger.internal.Preconditions;
import service.state.StatusFlowProvider;

import android.net.ConnectivityManager;

import javax.inject.Provider;

/**
 * Supplies the StatusFlowProvider by giving StorageModule.provideNetworkMonitor a
 * ConnectivityManager. get() resolves the manager on each call and forwards it to the static
 * method.
 */
public final class NetworkMonitorFactory implements Provider<StatusFlowProvider> {
  private final StorageModule module;

  private final Provider<ConnectivityManager> connectivityManagerProvider;

  public NetworkMonitorFactory(
      StorageModule module,
      Provider<ConnectivityManager> connectivityManagerProvider) {
    this.module = module;
    this.connectivityManagerProvider = connectivityManagerProvider;
  }

  /**
   * Callable without an instance; a null from the module raises a NullPointerException rather than
   * being returned.
   */
  public static StatusFlowProvider provideNetworkMonitor(
      StorageModule instance, ConnectivityManager connectivityManager) {
    return Preconditions.checkNotNullFromProvides(
      instance.provideNetworkMonitor(connectivityManager));
  }

  @Override
  public StatusFlowProvider get() {
    return provideNetworkMonitor(module, connectivityManagerProvider.get());
  }
}
