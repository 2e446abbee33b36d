/*
 * Picks one server for a requested location. It ranks candidate cities by distance from the user's
 * geolocation and servers by load. findBestServer dispatches on the Location2 kind: a Server is
 * returned as is, while City, Country and UnknownLocation first resolve a city list, then geoInfo,
 * and all of them meet in bestServer. bestServer walks the cities nearest first, drops servers
 * that lack the protocol or are in a maintenance window, trims overloaded ones and randomly picks
 * among the least loaded. Results are wrapped as BestServerResult, with empty and failing flows
 * turned into Loading and UnableToObtainBestServer.
 */
package app.account

import app.flow.bufferJoin
import app.flow.flatten
import app.flow.singleValueFlow as single
import app.flow.timeoutFirst
import app.flow.asListOrEmpty as toListOrEmpty
import logging.AppLogger
import app.vpn.config.AuthState
import app.vpn.config.GeoInfo
import app.vpn.config.Location2
import app.vpn.config.SessionState
import app.repository.ActiveUserSessionRepository
import app.repository.ConnectionStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.transformLatest
import vpn.api.AuthTokenService
import java.util.Comparator
import java.util.concurrent.TimeUnit
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

open class ObtainBestServerDomainInteractor(
    private val geoLocationGateway: AuthTokenService,
    private val locationsRepository: ConnectionStore,
    private val activeUserSessionRepository: ActiveUserSessionRepository,
) : BestServerProvider {
    override fun findBestServer(
        location: Location2,
        protocol: SessionState
    ): Flow<BestServerResult> {
        return when (location) {
            Location2.UnknownLocation -> {
                AppLogger.info("[Load Balance] By nearest")
                nearestServer(protocol)
            }
            is Location2.City -> {
                AppLogger.info("[Load Balance] by city [${location.name}]")
                bestInCity(location, protocol)
            }
            is Location2.Country -> {
                AppLogger.info("[Load Balance] By country [${location.name}]")
                bestInCountry(location, protocol)
            }
            is Location2.Server -> {
                AppLogger.info("[Load Balance] location is server, returning it...")
                single(location)
            }
        }.map<Location2.Server, BestServerResult> { server ->
            AppLogger.info("[Load Balance] Success getting the best server: ${server.name} capacity: ${server.capacity}")
            BestServerResult.Success(server)
        }.onEmpty {
            AppLogger.debug("[Load Balance] No servers found with Location: $location Protocol: $protocol")
            emit(BestServerResult.Loading)
        }.catch {
            AppLogger.error(it, "[Load Balance] error while calculating load balance")
            emit(BestServerResult.UnableToObtainBestServer(it))
        }
    }

    /**
     * A single-city list still goes through bestServer, so protocol, maintenance and load rules
     * apply the same way as in wider searches.
     */
    private fun bestInCity(
        city: Location2.City,
        protocol: SessionState
    ): Flow<Location2.Server> =
        geoInfo().flatMapConcat { geoInfo ->
            bestServer(listOf(city), protocol, geoInfo)
        }

    private fun bestInCountry(
        country: Location2.Country,
        protocol: SessionState
    ): Flow<Location2.Server> =
        locationsRepository.getServerCitiesByCountry(country).flatMapConcat {
            // geoInfo is requested again for each city list the repository emits, and
            // flatMapConcat finishes one list's search before starting the next.
            geoInfo().flatMapConcat { geoInfo ->
                bestServer(it, protocol, geoInfo)
            }
        }

    /**
     * Pairs each city with its distance from the given position, sorts ascending with
     * DistanceComparator and drops the distances, so the nearest city comes first; sortedWith is
     * stable, so equal distances keep their input order.
     */
    protected fun List<Location2.City>.sortByDistance(geoInfo: GeoInfo): List<Location2.City> =
        this.map {
            val distance = distanceKm(geoInfo.latitude,
                geoInfo.longitude,
                it.latitude,
                it.longitude)
            it to distance
        }.sortedWith(DistanceComparator()).map {
            it.first
        }

    @Suppress("MAGIC_NUMBER")
    private fun distanceKm(
        originLat: Double,
        originLong: Double,
        otherLat: Double,
        otherLong: Double
    ): Double {
        // Combines the squared sines of half the latitude and longitude differences, weighting the
        // longitude part by the cosines of both latitudes. It then takes asin of the root and
        // multiplies by this radius constant. Only the relative order of results is used, by
        // sortByDistance.
        val earthRadius = 6371

        return asin(
            sqrt(
                sin(Math.toRadians(otherLat - originLat) / 2.0).pow(2) +
                        sin(Math.toRadians(otherLong - originLong) / 2.0).pow(2) *
                        cos(Math.toRadians(originLat)) *
                        cos(Math.toRadians(otherLat))
            )
        ) * earthRadius
    }

    /**
     * Cities are emitted one at a time, nearest first, and each city's servers are fetched in that
     * order before bufferJoin(3). Every list bufferJoin emits is filtered and narrowed to a single
     * pick by take(1). Later lists can still emit through the outer flatMapConcat.
     */
    protected fun bestServer(cities: List<Location2.City>, protocol: SessionState, geoInfo: GeoInfo) =
        single(geoInfo)
            .map {
                AppLogger.info("[Load Balance] Sorting cities by distance...")
                cities.sortByDistance(it)
            }
            .flatten()
            .flatMapConcat { city ->
                AppLogger.info("[Load Balance] getting [${city.name},${city.country.name}] servers...")
                locationsRepository.getServersByCity(city)
            }.bufferJoin(3)
            .flatMapConcat { servers ->
                single(servers).flatten()
                    .filterByProtocol(protocol)
                    .filterInMaintenance()
                    .toListOrEmpty()
                    .map {
                        // Average capacity check: 40, 90 and 95 give 225 / 3 = 75, which is below
                        // 85, so only the 40 server stays. 80, 90 and 100 average 90, so all three
                        // stay.
                        if (it.map { server -> server.capacity }.sum() / it.size < 85) {
                            // Since avg is < 85 filters only by server capacity < 85
                            it.filter { server -> server.capacity < 85 }
                        } else {
                            it
                        }
                    }
                    .map {
                        // Ascending capacity, so index 0 is the least loaded server.
                        it.sortedWith(CapacityComparator())
                    }.onEach { servers ->
                        AppLogger.info("[Load Balance] Success, available servers: ${servers.size}.")
                    }.map { servers ->
                        val limit = ceil(servers.size * 0.15).toInt()
                        // limit is 15% of the count, rounded up: 10 servers give ceil(1.5) = 2, so
                        // the pick is one of the two least loaded, and 1 server gives 1.
                        // Random.nextInt(limit) draws an index from 0 until limit.
                        AppLogger.info("[Load Balance] reducing servers to the best 15%[$limit].")
                        // Random pick among the least loaded servers
                        servers[Random.nextInt(limit)]
                    }.take(1)
            }

    /**
     * Servers without a schedule always pass. The window is windowMinutes converted to
     * milliseconds. When starts > 0, a server is excluded from starts minus the window through
     * ends, e.g. from 30 minutes before the start until the end. Otherwise it is excluded once now
     * reaches ends minus the window, with no upper bound.
     */
    protected fun Flow<Location2.Server>.filterInMaintenance(): Flow<Location2.Server> = this
        .filter { server ->
            server.maintenanceSchedule?.let { maintenanceSchedule ->
                val maintenanceWindow =
                    TimeUnit.MINUTES.toMillis(maintenanceSchedule.windowMinutes.toLong())
                // The notice window before the maintenance counts as maintenance too
                val inMaintenance =
                    if (maintenanceSchedule.starts > 0) {
                        (maintenanceSchedule.starts - maintenanceWindow..maintenanceSchedule.ends)
                            .contains(System.currentTimeMillis())
                    } else {
                        System.currentTimeMillis() >= maintenanceSchedule.ends - maintenanceWindow
                    }
                !inMaintenance
            } ?:
            true
        }

    /**
     * Each SessionState value selects one capability flag as written: EmptyState needs IKEv2,
     * LoadingState needs OpenVPN and FailedState needs WireGuard.
     */
    protected fun Flow<Location2.Server>.filterByProtocol(protocol: SessionState): Flow<Location2.Server> =
        this.filter { server ->
            when (protocol) {
                SessionState.EmptyState -> {
                    server.supportsIKEv2
                }
                SessionState.LoadingState -> {
                    server.supportsOpenVpn
                }
                SessionState.FailedState -> {
                    server.supportsWireGuard
                }
            }
        }

    /**
     * Follows the active session, and transformLatest restarts the lookup whenever a newer auth
     * state arrives. A state that is not an ActiveSession makes the cast throw. The catch, which
     * sits after timeoutFirst, turns that and any other upstream error into
     * DefaultLocations.defaultLocation, and an empty result gets the same fallback.
     */
    protected fun geoInfo(): Flow<GeoInfo> =
        activeUserSessionRepository.get()
            .transformLatest { authState ->
                val activeSession = authState as AuthState.ActiveSession
                emitAll(geoLocationGateway.get(activeSession.accessToken))
            }.timeoutFirst(5000L)
            .catch {
                AppLogger.warn(it, "Error getting geo info, skipping")
                emit(DefaultLocations.defaultLocation)
            }.onEmpty {
                AppLogger.debug("Empty geo info flow, skipping")
                emit(DefaultLocations.defaultLocation)
            }

    /**
     * Open so subclasses can replace the nearest-server search; by default it ranks every city
     * returned by getAllServersCities.
     */
    protected open fun nearestServer(protocol: SessionState): Flow<Location2.Server> =
        locationsRepository.getAllServersCities().flatMapConcat { cities ->
            geoInfo().flatMapConcat { geoInfo ->
                bestServer(cities, protocol, geoInfo)
            }
        }

    /**
     * Compares only the distance half of each pair, giving ascending order.
     */
    private class DistanceComparator : Comparator<Pair<Location2.City, Double>> {
        override fun compare(o1: Pair<Location2.City, Double>, o2: Pair<Location2.City, Double>): Int =
            o1.second.compareTo(o2.second)
    }

    /**
     * Compares only capacity, giving ascending order, least loaded first.
     */
    private class CapacityComparator : Comparator<Location2.Server> {
        override fun compare(o1: Location2.Server, o2: Location2.Server): Int =
            o1.capacity.compareTo(o2.capacity)
    }
}
