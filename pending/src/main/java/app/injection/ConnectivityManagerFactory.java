package app.injection;

import Y9.b_2;

import android.net.ConnectivityManager;

import javax.inject.Provider;

/**
 * Supplies ConnectivityManager from SystemServiceModule.
 */
public final class ConnectivityManagerFactory implements Provider<ConnectivityManager> {
  private final SystemServiceModule module;

  public ConnectivityManagerFactory(SystemServiceModule module) {
    this.module = module;
  }

  /**
   * The module result passes through b_2.c before return.
   */
  public static ConnectivityManager provideConnectivityManager(SystemServiceModule instance) {
    return b_2.c(
      instance.provideConnectivityManager());
  }

  @Override
  public ConnectivityManager get() {
    return provideConnectivityManager(module);
  }
}
