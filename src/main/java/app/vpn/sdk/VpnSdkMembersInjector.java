package app.vpn.sdk;

import account.AccountRepository;
import app.vpn.service.VpnConnectionManager;
import app.vpn.state.StateMonitor;
import app.vpn2.VpnSdk;

/** Sets the injected fields of a {@link VpnSdk}. */
public final class VpnSdkMembersInjector {

  private VpnSdkMembersInjector() {
  }

  public static void injectVpnAccount(VpnSdk instance, AccountRepository vpnAccount) {
    instance.vpnAccount = vpnAccount;
  }

  public static void injectVpnConnection(VpnSdk instance, VpnConnectionManager vpnConnection) {
    instance.vpnConnection = vpnConnection;
  }

  public static void injectVpnHelper(VpnSdk instance, StateMonitor vpnHelper) {
    instance.vpnHelper = vpnHelper;
  }
}
