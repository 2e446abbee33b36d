package app.injection;

import Y9.b_2;

import android.app.NotificationManager;

import javax.inject.Provider;

/**
 * Supplies NotificationManager from SystemServiceModule.
 */
public final class NotificationManagerFactory implements Provider<NotificationManager> {
  private final SystemServiceModule module;

  public NotificationManagerFactory(SystemServiceModule module) {
    this.module = module;
  }

  /**
   * The module result passes through b_2.c before return.
   */
  public static NotificationManager provideNotificationManager(SystemServiceModule instance) {
    return b_2.c(
        instance.provideNotificationManager());
  }

  @Override
  public NotificationManager get() {
    return provideNotificationManager(module);
  }
}
