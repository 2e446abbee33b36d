package servicemembers;

import android.app.NotificationManager;

import app.killswitch.control.KillSwitchManager;
import app.notification.binding.ServiceBinding;
import com.velvivia.killswitch.module.data.gateway.services.NetworkMonitorService;

/**
 * Sets the injected members of {@link NetworkMonitorService}.
 */
public final class NetworkMonitorServiceMembers {

  private NetworkMonitorServiceMembers() {
  }

  public static void setService(NetworkMonitorService instance, ServiceBinding serviceBinding) {
    instance.setServiceBinding(serviceBinding);
  }

  public static void setNotificationManager(NetworkMonitorService instance, NotificationManager notificationManager) {
    instance.setNotificationManager(notificationManager);
  }

  public static void setKillSwitchManager(NetworkMonitorService instance, KillSwitchManager killSwitchManager) {
    instance.setKillSwitchManager(killSwitchManager);
  }
}
