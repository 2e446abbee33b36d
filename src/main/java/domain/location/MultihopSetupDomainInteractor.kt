/*
 * Resolves the entry and exit cities for a multihop connection and emits one ExitCityResult.
 * locateExit turns the protocol config into a SessionState, resolves the entry location to a city
 * through getCity, then asks the LocationLocator for the exit location and resolves that the same
 * way.
 */
package domain.location

import app.account.BestServerProvider
import app.account.BestServerResult
import app.vpn.config.Location2
import app.vpn.config.ServerSelector.ByCityName as CityNameSelector
import app.vpn.config.SessionState
import app.vpn.config.SessionState.EmptyState
import app.vpn.config.SessionState.FailedState
import app.vpn.config.SessionState.LoadingState
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.VpnProtocolConfig.Ikev2Config
import app.vpn.config.VpnProtocolConfig.OpenVpnConfig
import app.vpn.config.VpnProtocolConfig.WireGuardConfig
import domain.location.ExitCityResult.ExitCityFailed
import domain.location.ExitCityResult.ExitCityIdle
import domain.location.ExitCityResult.ExitCityLoading
import domain.location.ExitCityResult.Success as ExitCityResolved
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow

class MultihopSetupDomainInteractor(
    private val obtainBestServerDomainInteractor: BestServerProvider,
    private val locationRequestToLocationDomainInteractor: LocationLocator,
) : ExitCityLocator {

    /**
     * Only the first emission from the provider counts; a non-Success result or an empty flow
     * gives null.
     */
    private suspend fun getBestServer(
        location: Location2,
        vpnProtocol: SessionState,
    ): Location2.Server? = obtainBestServerDomainInteractor.findBestServer(
        location, vpnProtocol
    ).firstOrNull()?.let {
        if (it is BestServerResult.Success) it.server else null
    }

    /**
     * Cities pass through and servers give their own city without a lookup. Only countries and the
     * unknown location need a best-server query, which may give null.
     */
    private suspend fun getCity(
        location: Location2,
        vpnProtocol: SessionState,
    ): Location2.City? = when (location) {
        is Location2.City -> location
        is Location2.Country -> getBestServer(
            location,
            vpnProtocol
        )?.city

        Location2.UnknownLocation -> getBestServer(
            location,
            vpnProtocol
        )?.city

        is Location2.Server -> location.city
    }

    override fun locateExit(
        exitCityRequest: CityNameSelector,
        entryLocation: Location2,
        vpnProtocolSettings: VpnProtocolConfig,
    ): Flow<ExitCityResult> = flow {
        // The SessionState chosen here is passed to every best-server lookup in this flow.
        val vpnProtocol = when (vpnProtocolSettings) {
            is WireGuardConfig -> FailedState

            is OpenVpnConfig -> LoadingState

            is Ikev2Config -> EmptyState
        }

        // If the entry city cannot be resolved, the flow emits ExitCityLoading and completes
        // before the exit request is made.
        val entryCity = getCity(
            entryLocation, vpnProtocol
        ) ?: run {
            emit(ExitCityLoading)
            return@flow
        }

        val resultedExitLocation = locationRequestToLocationDomainInteractor.locate(
            exitCityRequest
        ).firstOrNull()

        val exitLocation = when (resultedExitLocation) {
            is LocationResult2.Success -> {
                resultedExitLocation.location
            }

            // Any non-Success result, or an exit flow that completes empty, ends the flow with
            // ExitCityIdle.
            LocationResult2.Idle, LocationResult2.NoLocation, LocationResult2.NoServers, null -> {
                return@flow emit(ExitCityIdle)
            }
        }

        val exitCity = getCity(
            exitLocation, vpnProtocol
        )

        // Each path that does not throw emits exactly one value. Here that is ExitCityLoading when
        // the exit location has no city, and both cities otherwise.
        if (exitCity == null) {
            ExitCityLoading
        } else {
            ExitCityResolved(entryCity, exitCity)
        }.let {
            emit(it)
        }
    }
}
