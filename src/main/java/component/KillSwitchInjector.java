package component;

import com.velvivia.killswitch.module.data.gateway.services.KillSwitchService;
import com.velvivia.killswitch.module.data.gateway.services.NetworkMonitorService;

import session.SessionHost;

/**
 * What {@link KillSwitchComponent} injects.
 */
public interface KillSwitchInjector {

    void injectSession(SessionHost loginActivity);

    void injectKillSwitch(KillSwitchService killSwitchService);

    void injectNetworkMonitor(NetworkMonitorService networkMonitorService);
}
