/*
 * Picks one server for a protocol by first searching the cities nearest the user that are in the
 * user's country, and falls back to the inherited bestServer search when that search yields
 * nothing. The city list and the geo info are paired, and each pair drives a chain of private Flow
 * wrappers. That chain narrows the cities, expands them into servers, filters by protocol and
 * maintenance, and keeps a list only when its average capacity is under 60. It then orders the
 * servers by ascending capacity, cuts them to five and picks one at random. Each wrapper collects
 * its upstream and re-emits a changed or filtered value, so the order of the chain decides the
 * result.
 */
package app.account

import app.flow.zipPair as combinePair
import app.flow.flatten as flattenLists
import app.flow.asListOrEmpty as toListFlow
import app.flow.asFlow as toSingleFlow
import logging.AppLogger
import app.repository.ActiveUserSessionRepository
import app.repository.ConnectionStore
import app.vpn.config.Location2 as Location
import app.vpn.config.SessionState
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.take
import vpn.api.AuthTokenService

/**
 * Best server interactor that first looks for a server among the nearest locations in the user's country.
 */
class CountryFirstObtainBestServerDomainInteractor(
    geoLocationGateway: AuthTokenService,
    private val locationsRepository: ConnectionStore,
        private val activeUserSessionRepository: ActiveUserSessionRepository,
) :
    ObtainBestServerDomainInteractor(geoLocationGateway, locationsRepository, activeUserSessionRepository) {

    override fun nearestServer(protocol: SessionState): Flow<Location.Server> {
        val regionLocations = locationsRepository.getAllServersCities()

        // flatMapLatest restarts the whole search whenever a new pair of cities and geo info
        // arrives, and it cancels the search still running for the older pair.
        return regionLocations.combinePair(geoInfo()).flatMapLatest { (locations, userCountry) ->
            // Nearest locations that are in the user's country.
            val platformLocations =
                locations.sortByDistance(
                    userCountry
                ).take(NEAREST_REGIONS_LIMIT)
                    .filter { it.country.code.lowercase(Locale.ROOT) == userCountry.countryCode.lowercase(Locale.ROOT) }
                    // The chosen cities are expanded into their servers through getServersByCity
                    // and flattened, then toListFlow gathers the surviving servers back into a
                    // list for the list-based steps that follow.
                    platformLocations.toSingleFlow()
                        .filterLimited()
                        .flattenLists()
                        .flatMapLatest { locationsRepository.getServersByCity(it) }
                        .flattenLists()
                        .filterByProtocol(protocol)
                        .filterInMaintenance()
                        .toListFlow()
                .filterLowLoad()
                .sorted()
                .takeFirstFive()
                .filterNonEmpty()
                .pickRandom()
                .take(1)
                .onEmpty {
                    // No server was found this way, so try the old algorithm instead
                    AppLogger.log("Unable to find best server with new algorithm")
                    // This runs only if nothing was emitted above, and ForwardingCollector passes
                    // each server from bestServer to the onEmpty scope's collector. take(1) sits
                    // before onEmpty, so it does not cap these servers.
                    bestServer(locations, protocol, userCountry).collect(ForwardingCollector(this))
                }
        }
    }

    private fun Flow<List<Location.City>>.filterLimited(): Flow<List<Location.City>> = object : Flow<List<Location.City>> {
        override suspend fun collect(collector: FlowCollector<List<Location.City>>) {
            this@filterLimited.collect(object : FlowCollector<List<Location.City>> {
                override suspend fun emit(value: List<Location.City>) {
                    // With NEAREST_REGIONS_LIMIT at 3, only lists of one or two cities pass. An
                    // empty list is dropped, and so is a list where all three nearest cities are
                    // in the user's country, so nothing reaches the later steps and the onEmpty
                    // fallback can run.
                    if(value.isNotEmpty() && value.size < NEAREST_REGIONS_LIMIT) {
                        collector.emit(value)
                    }
                }
            })
        }
    }

    /**
     * The list is judged as a whole, so a high average drops every server in it, not just the busy
     * ones.
     */
    private fun Flow<List<Location.Server>>.filterLowLoad(): Flow<List<Location.Server>> = object : Flow<List<Location.Server>> {
        override suspend fun collect(collector: FlowCollector<List<Location.Server>>) {
            this@filterLowLoad.collect(object : FlowCollector<List<Location.Server>> {
                override suspend fun emit(value: List<Location.Server>) {
                    // No empty list reaches this line (toListFlow emits none); lists pass through
                    // here only after filterByProtocol and prepareServers. Example: capacities 40, 50,
                    // 90 average 60 (integer division), which is not below 60, so the whole list
                    // is dropped.
                    val avgCapacity = value.sumOf { it.capacity } / value.size
                    if (avgCapacity < 60) {
                        collector.emit(value)
                    }
                }
            })
        }
    }

    private fun Flow<List<Location.Server>>.sorted(): Flow<List<Location.Server>> = object : Flow<List<Location.Server>> {
        override suspend fun collect(collector: FlowCollector<List<Location.Server>>) {
            this@sorted.collect(object : FlowCollector<List<Location.Server>> {
                override suspend fun emit(value: List<Location.Server>) {
                    collector.emit(value.sortedWith(LatencyComparator()))
                }
            })
        }
    }

    /**
     * Orders servers by ascending capacity, so capacities 50, 20 and 35 become 20, 35 and 50.
     * sortedWith is stable, so servers with equal capacity keep their earlier order.
     */
    private class LatencyComparator: Comparator<Location.Server> {
        override fun compare(server1: Location.Server, server2: Location.Server): Int {
            return compareValues(server1.capacity, server2.capacity)
        }
    }

    private fun Flow<List<Location.Server>>.takeFirstFive(): Flow<List<Location.Server>> = object : Flow<List<Location.Server>> {
        override suspend fun collect(collector: FlowCollector<List<Location.Server>>) {
            this@takeFirstFive.collect(object : FlowCollector<List<Location.Server>> {
                override suspend fun emit(value: List<Location.Server>) {
                    // take(5) returns the whole list when it holds five or fewer servers.
                    collector.emit(value.take(5))
                }
            })
        }
    }

    private fun Flow<List<Location.Server>>.filterNonEmpty(): Flow<List<Location.Server>> = object : Flow<List<Location.Server>> {
        override suspend fun collect(collector: FlowCollector<List<Location.Server>>) {
            this@filterNonEmpty.collect(object : FlowCollector<List<Location.Server>> {
                override suspend fun emit(value: List<Location.Server>) {
                    // This guards pickRandom, because random() on an empty list throws
                    // NoSuchElementException.
                    if (value.isNotEmpty()) {
                        collector.emit(value)
                    }
                }
            })
        }
    }

    private fun Flow<List<Location.Server>>.pickRandom(): Flow<Location.Server> = object : Flow<Location.Server> {
        override suspend fun collect(collector: FlowCollector<Location.Server>) {
            this@pickRandom.collect(object : FlowCollector<List<Location.Server>> {
                override suspend fun emit(value: List<Location.Server>) {
                    // Chooses uniformly among at most five of the lowest-capacity servers, so
                    // repeated searches can return different servers.
                    collector.emit(value.random())
                }
            })
        }
    }

    /**
     * Collector that forwards every value to the downstream collector.
     */
    private class ForwardingCollector(
        private val downstream: FlowCollector<Location.Server>
    ) : FlowCollector<Location.Server> {
        override suspend fun emit(value: Location.Server) {
            downstream.emit(value)
        }
    }

    /**
     * NEAREST_REGIONS_LIMIT both caps how many nearest cities are taken and sets the exclusive
     * upper bound in filterLimited.
     */
    companion object {
        /**
         * Number of the best locations that algorithm should consider.
         */
        private const val NEAREST_REGIONS_LIMIT = 3
    }
}
