package app.injection;

import dagger.internal.Preconditions;

import android.net.ConnectivityManager;

import javax.inject.Provider;

/**
 * Supplies the ConnectivityManager from SystemServiceModule. get() forwards the module it got at
 * construction to the static method, and a null from the module ends in a NullPointerException
 * instead of a null ConnectivityManager.
 */
public final class ConnectivityManagerFactory implements Provider<ConnectivityManager> {
  private final SystemServiceModule module;

  public ConnectivityManagerFactory(SystemServiceModule module) {
    this.module = module;
  }

  /**
   * The module result passes through Preconditions.checkNotNullFromProvides before return.
   */
  public static ConnectivityManager provideConnectivityManager(SystemServiceModule instance) {
    return Preconditions.checkNotNullFromProvides(
      instance.provideConnectivityManager());
  }

  @Override
  public ConnectivityManager get() {
    return provideConnectivityManager(module);
  }
}
