package app.connect

import app.auth.AuthStoreImpl
import app.connect.result.ConnectWithIKEv2Interactor
import app.connect.result.ConnectWithMultihopOpenVpnInteractor
import app.connect.result.ConnectWithOpenVpnInteractor
import app.connect.result.ConnectWithWireGuardInteractor
import app.connect.result.ConnectMultihopInteractor
import app.connect.result.ConnectionInfoHolder
import app.connect.result.DisconnectFromVpnInteractor
import app.connect.result.OpenVpnConnectionResult
import app.connect.result.ProtocolState
import app.connect.result.RegionState
import app.connect.result.ServerStateImpl
import app.geolocation.GeoLocationResult
import app.geolocation.GeoLocationUseCase
import app.interactor.server.FindServers
import app.interactor.server.FindServersResult
import app.interactor.server.ServersLocationRefresher
import app.interactor.server.ServersLocationUpdater
import app.interactor.server.UpdateServers
import app.interactor.server.UpdateServersResult
import app.vpn.config.LocationFilter
import app.vpn.config.ServerSelector
import app.vpn.config.VpnConnectionState
import app.vpn.config.VpnProtocolConfig
import app.vpn.service.VpnConnectionImpl
import app.vpn.service.VpnConnectionManager.ConnectResult
import app.vpn.service.VpnConnectionManager.DisconnectResult
import app.vpn.service.VpnConnectionManager.VpnStateResult
import app.vpn.config.VpnState2
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertTrue
import domain.location.LocationRequestInteractor
import domain.location.MultihopSetupDomainInteractor
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import vpn.api.VpnConnectionService

/**
 * The connection engine: VpnConnectionImpl hands each protocol's settings to its connect interactor, which
 * sets the account up, picks the server, asks the VPN API for what the protocol needs and starts the tunnel.
 */
class ConnectTest {

    internal class Engine(val account: Account = Account(), val states: States = States(),
                 val gateway: VpnConnectionService = Gateway(states)) {
        val multihopSetup = MultihopSetupDomainInteractor(account.bestServer, LocationRequestInteractor(account.servers))
        val multihopOpenVpn = ConnectWithMultihopOpenVpnInteractor(multihopSetup, account.apiConfiguration,
            account.servers, states, gateway, account.setup, account.connections, account.tokens, account.accounts,
            account.sessions)
        val ikev2 = ConnectWithIKEv2Interactor(gateway, account.setup, account.connections, states, account.bestServer,
            account.tokens, account.accounts, account.sessions)
        val connection = VpnConnectionImpl(
            geoLocationInteractor = object : GeoLocationUseCase { override fun execute() = emptyFlow<GeoLocationResult>() },
            findServersInteractor = object : FindServers { override fun execute(options: LocationFilter) = emptyFlow<FindServersResult>() },
            findCitiesInteractor = object : ServersLocationUpdater {},
            findCountriesInteractor = object : ServersLocationRefresher {},
            updateServersInteractor = object : UpdateServers { override fun execute() = emptyFlow<UpdateServersResult>() },
            disconnectFromVpnInteractor = DisconnectFromVpnInteractor(gateway, account.connections, states),
            observeVpnStateInteractor = AuthStoreImpl(states),
            getConnectionInfoInteractor = ConnectionInfoHolder(account.connections),
            connectWithWireGuardInteractor = ConnectWithWireGuardInteractor(gateway, account.deviceId, states,
                account.connections, account.setup, account.apiConfiguration, account.bestServer, account.tokens,
                account.accounts, account.sessions),
            connectWithOpenVpnInteractor = ConnectWithOpenVpnInteractor(gateway, account.setup, account.connections,
                account.bestServer, account.accounts, states),
            connectWithIKEv2Interactor = ikev2,
            prepareThreatProtectionInteractor = object : RegionState {},
            locationRequestToLocationInteractor = ServerStateImpl(LocationRequestInteractor(account.servers)),
            getOpenVpnAvailablePortsInteractor = object : ProtocolState {},
            connectWithMultihopOpenVpnInteractor = multihopOpenVpn,
            connectWithMultihopWireGuardInteractor = ConnectMultihopInteractor(multihopSetup, gateway, account.deviceId,
                states, account.connections, account.setup, account.apiConfiguration, account.servers, account.tokens,
                account.accounts, account.sessions),
        )

        fun connect(settings: VpnProtocolConfig) =
            runBlocking { connection.connect(ServerSelector.ByLocation(Places.paris), settings).first() }
    }

    @Test
    fun eachProtocolGoesToItsInteractorAndTunnel() {
        val expected = mapOf(
            Places.wireGuard() to listOf("wireguard conf fr-par-1 access-ana device-1", "wireguard 127.0.0.1:51820 [9.9.9.9]"),
            Places.openVpn() to listOf("openvpn fr-par-1:443 scramble=true vpn-ana [9.9.9.9]"),
            Places.ikev2 to listOf("ikev2 fr-par-1 vpn-ana [9.9.9.9]"),
            Places.openVpn(Places.toBerlin) to listOf("doublehop Paris > Berlin", "openvpn fr-par-1:1194 scramble=false vpn-ana [9.9.9.9]"),
        )
        for ((settings, calls) in expected) {
            val engine = Engine()
            // The first result is the outcome: WlService reads the first one.
            assertEquals(settings.toString(), ConnectResult.Connected, engine.connect(settings))
            assertEquals(settings.toString(), calls, (engine.gateway as Gateway).calls)
        }
    }

    @Test
    fun multihopEntersAtTheRequestedCityAndLeavesAtTheExitCity() {
        val engine = Engine()
        val results = runBlocking { engine.multihopOpenVpn.connect(Places.paris, Places.openVpn(Places.toBerlin)).toList() }

        assertEquals(listOf(OpenVpnConnectionResult.Pending), results)
        val recorded = engine.account.saved.single() as VpnConnectionState.CurrentMultihopConnection
        assertEquals("fr-par-1", recorded.entryServer.name)
        assertEquals("de-ber-1", recorded.exitServer.name)
    }

    @Test
    fun ikev2InTokenModeAsksTheApiForTheServersCredentials() {
        val engine = Engine(Account(Places.session.copy(tokeAuthMode = true)))

        assertEquals(ConnectResult.Connected, engine.connect(Places.ikev2))
        assertEquals(listOf("ikev2 setup fr-par-1 access-ana", "ikev2 fr-par-1 ike-fr-par-1 [9.9.9.9]"), (engine.gateway as Gateway).calls)
        assertEquals("fr-par-1", (engine.account.saved.single() as VpnConnectionState.CurrentConnection).server.name)
    }

    @Test
    fun disconnectStopsTheTunnelAndForgetsTheConnection() {
        val engine = Engine()
        engine.connect(Places.wireGuard())

        val result = runBlocking { engine.connection.disconnect().toList() }

        assertEquals(listOf(DisconnectResult.Disconnected), result)
        assertEquals("disconnect", (engine.gateway as Gateway).calls.last())
        assertEquals(VpnConnectionState.Disconnected, engine.account.saved.last())
        val state = runBlocking { engine.connection.observeVpnState().first() }
        assertTrue(state.toString(), (state as VpnStateResult.Success).vpnState is VpnState2.Disconnecting)
    }
}
