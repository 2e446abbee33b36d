/*
 * Stores a VPN server catalogue in a protobuf DataStore and reads it back as domain Server, City
 * and Country values. Writes go through updateServers. It uses buildServerUpdate to derive
 * de-duplicated city and country lists from the servers, then replaces the whole stored message in
 * one update. Each read takes one snapshot of the stored data and converts it with the private
 * mapping extensions. The narrower queries then filter that list in memory.
 */
package app.deviceid

import app.vpn.config.Location2
import app.vpn.config.Location2.City
import app.vpn.config.Location2.Server
import app.vpn.config.MaintenanceSchedule
import app.repository.ConnectionStore
import androidx.datastore.core.DataStore
import com.velvivia.vpnsdk.data.CityProto
import com.velvivia.vpnsdk.data.CountryProto
import com.velvivia.vpnsdk.data.MaintenanceScheduleProto
import com.velvivia.vpnsdk.data.ServerProto
import com.velvivia.vpnsdk.data.ServersProto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class DataStoreServersLocationRepository(
    private val serversStore: DataStore<ServersProto>,
) : ConnectionStore {

    /**
     * Takes only the first snapshot of the store, emits that one list and completes, so collectors
     * do not see later updates. If the data flow ends without a value, nothing is emitted.
     */
    override fun getAllServers(): Flow<List<Server>> = flow {
        serversStore.data
            .map { servers -> servers.serversList.map { it.toServerInfo() } }
            .firstOrNull()?.let { emit(it) }
    }
    override fun getServersByCity(city: City): Flow<List<Server>> =
        getAllServers().map { servers -> servers.filter { it.city == city } }

    override fun getServersByCountry(country: Location2.Country): Flow<List<Server>> =
        getAllServers().map { servers -> servers.filter { it.city.country == country } }

    override fun getServersByName(name: String): Flow<List<Server>> =
        getAllServers().map { servers -> servers.filter { it.name.lowercase() == name.lowercase() } }

    /**
     * Reads the stored countries list rather than deriving countries from the servers, with the
     * same single-snapshot behaviour as getAllServers.
     */
    fun getAllServersCountries(): Flow<List<Location2.Country>> = flow {
        serversStore.data
            .map { servers -> servers.countriesList.map { it.toCountryInfo() } }
            .firstOrNull()?.let { emit(it) }
    }

    override fun getServerCountriesByCode(code: String): Flow<List<Location2.Country>> =
        getAllServersCountries().map { countries -> countries.filter { it.code.lowercase() == code.lowercase() } }

    override fun getAllServersCities(): Flow<List<City>> = flow {
        serversStore.data
            .map { servers -> servers.citiesList.map { it.toCityInfo() } }
            .firstOrNull()?.let { emit(it) }
    }

    override fun getServerCitiesByCountry(country: Location2.Country): Flow<List<City>> =
        getAllServersCities().map { cities -> cities.filter { it.country == country } }

    /**
     * Keeps a city only if both its country code and its name match, ignoring case. A city with
     * the right name in another country is dropped.
     */
    override fun getServerCitiesByName(country: String, name: String): Flow<List<City>> =
        getAllServersCities().map { cities -> cities.filter { it.country.code.lowercase() == country.lowercase() }
            .filter { it.name.lowercase() == name.lowercase() } }

    /**
     * Nothing is written until the flow is collected. Unit is emitted only after updateData
     * returns, so a failing write surfaces as an exception rather than as an emission.
     */
    override fun updateServers(servers: List<Server>): Flow<Unit> = flow {
        buildServerUpdate(servers) { cities, countries, protoServers ->
            serversStore.updateData {
                // clear() drops every existing field before the new lists are added, so the stored
                // catalogue is replaced outright, not merged.
                it.toBuilder()
                    .clear()
                    .addAllServers(protoServers)
                    .addAllCities(cities)
                    .addAllCountries(countries)
                    .build()
            }
        }
        emit(Unit)
    }

    private suspend fun buildServerUpdate(
        servers: List<Server>,
        result: suspend (Set<CityProto>, Set<CountryProto>, List<ServerProto>) -> Unit
    ) {
        // The sets rely on protobuf value equality. Three servers sharing a city name, country and
        // coordinates yield one CityProto and one CountryProto. A different spelling or coordinate
        // makes a separate entry.
        val countryDict = mutableSetOf<CountryProto>()
        val cityDict = mutableSetOf<CityProto>()
        val protoServers: List<ServerProto> = servers.map { server ->
            val country = CountryProto.newBuilder()
                .setName(server.city.country.name)
                .setCode(server.city.country.code)
                .build()

            countryDict.add(country)

            val city = CityProto.newBuilder()
                .setCountry2(country)
                .setName2(server.city.name)
                .setLatitude2(server.city.latitude)
                .setLongitude2(server.city.longitude)
                .build()

            cityDict.add(city)

            val protoServerBuilder = ServerProto.newBuilder()
                .setName(server.name)
                .setCity(city)
                .setIp(server.ip)
                .setCapacity(server.capacity)
                .setSupportsWireGuard(server.supportsWireGuard)
                .setSupportsOpenVpn(server.supportsOpenVpn)
                .setSupportsIkev2(server.supportsIKEv2)

            // The schedule is set only when present. When it is left unset, it reads back as the
            // default instance, which toMaintenanceWindow turns into null.
            server.maintenanceSchedule?.let { maintenance ->
                protoServerBuilder.setMaintenanceSchedule(
                    MaintenanceScheduleProto.newBuilder()
                        .setStarts(maintenance.starts)
                        .setEnds(maintenance.ends)
                        .setWindow(maintenance.windowMinutes)
                )
            }

            protoServerBuilder.build()
        }

        // Runs once, after every server has been mapped, so both sets are complete when the
        // callback stores them.
        result.invoke(cityDict, countryDict, protoServers)
    }

    private fun CityProto.toCityInfo() = City(
        name = this.name,
        country = this.country.toCountryInfo(),
        latitude = this.latitude,
        longitude = this.longitude
    )

    private fun CountryProto.toCountryInfo() = Location2.Country(
        name = this.name,
        code = this.code
    )

    /**
     * Each server's city is rebuilt from the copy embedded in the server message, not looked up in
     * the stored cities list.
     */
    private fun ServerProto.toServerInfo() = Server(
        name = this.name,
        city = this.city.toCityInfo(),
        ip = this.ip,
        capacity = this.capacity,
        supportsWireGuard = this.supportsWireGuard,
        supportsOpenVpn = this.supportsOpenVpn,
        supportsIKEv2 = this.supportsIkev2,
        maintenanceSchedule = this.maintenanceSchedule.toMaintenanceWindow()
    )

    private fun MaintenanceScheduleProto.toMaintenanceWindow(): MaintenanceSchedule? =
        if (this == MaintenanceScheduleProto.getDefaultInstance()) { // an unset schedule reads back as the default instance
            null
        } else {
            MaintenanceSchedule(
                starts = this.starts,
                ends = this.ends,
                windowMinutes = this.window
            )
        }
}
