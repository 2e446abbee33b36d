package session;

import app.killswitch.interactor.KillSwitchStateUseCase;
import app.killswitch.interactor.StopKillSwitchVpnUseCase;
import app.killswitch.interactor.VpnConnector;
import repository.VpnPermissionRepository;

/**
 * Sets the members of a {@link SessionHost}.
 */
public final class SessionMembersInjector {

  private SessionMembersInjector() {
  }

  public static void setVpnPermissionRepository(SessionHost instance, VpnPermissionRepository repository) {
    instance.setVpnPermissionRepository(repository);
  }

  public static void setKillSwitchStateUseCase(SessionHost instance, KillSwitchStateUseCase useCase) {
    instance.setKillSwitchStateUseCase(useCase);
  }

  public static void setVpnConnector(SessionHost instance, VpnConnector connector) {
    instance.setVpnConnector(connector);
  }

  public static void setStopKillSwitchVpnUseCase(SessionHost instance, StopKillSwitchVpnUseCase useCase) {
    instance.setStopKillSwitchVpnUseCase(useCase);
  }
}
