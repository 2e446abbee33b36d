package servicemembers;

import app.notification.binding.ServiceBinding;
import com.velvivia.killswitch.module.data.gateway.services.KillSwitchService;

/**
 * Sets the injected members of {@link KillSwitchService}.
 */
public final class KillSwitchServiceMembers {

  private KillSwitchServiceMembers() {
  }

  public static void setService(KillSwitchService instance, ServiceBinding serviceBinding) {
    instance.setServiceBinding(serviceBinding);
  }
}
