package app.injection;

import dagger.internal.Preconditions;

import android.app.NotificationManager;

import javax.inject.Provider;

/**
 * Supplies the NotificationManager from SystemServiceModule. get() forwards the module it got at
 * construction to the static method, so both paths agree, and a null module result raises a
 * NullPointerException.
 */
public final class NotificationManagerFactory implements Provider<NotificationManager> {
  private final SystemServiceModule module;

  public NotificationManagerFactory(SystemServiceModule module) {
    this.module = module;
  }

  /**
   * The module result passes through Preconditions.checkNotNullFromProvides before return.
   */
  public static NotificationManager provideNotificationManager(SystemServiceModule instance) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideNotificationManager());
  }

  @Override
  public NotificationManager get() {
    return provideNotificationManager(module);
  }
}
