package app.auth

import app.vpn.config.VpnState2

sealed class AuthStoreState {
    data class Loaded(val vpnState: VpnState2) : AuthStoreState()
    data class Failed(val throwable: Throwable?) : AuthStoreState()
}
