package app.vpn.di;

import app.vpn2.VpnSdk;

/** Fills a {@link VpnSdk} with the account, connection and state services of the VPN engine's graph. */
public interface VpnSdkInjector extends dagger.MembersInjector<VpnSdk> {

  default void inject(VpnSdk vpnSdk) {
    injectMembers(vpnSdk);
  }
}
