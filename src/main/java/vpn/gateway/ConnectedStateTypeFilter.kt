/*
 * Equality test for distinctUntilChanged that treats two VPN states as equal when their runtime
 * classes match.
 */
package vpn.gateway

import app.vpn.config.VpnState2

internal object ConnectedStateTypeFilter : Function2<VpnState2, VpnState2, Boolean> {
    override fun invoke(old: VpnState2, new: VpnState2): Boolean = old.javaClass == new.javaClass
}
