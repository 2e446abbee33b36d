/*
 * Class-only comparison used by getCurrentState, so repeats of the same state type are dropped.
 */
package vpn.gateway

import app.vpn.config.VpnState2

internal object VpnStateTypeFilter : Function2<VpnState2, VpnState2, Boolean> {
    override fun invoke(old: VpnState2, new: VpnState2): Boolean = old.javaClass == new.javaClass
}
