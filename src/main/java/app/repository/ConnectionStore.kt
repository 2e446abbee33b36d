package app.repository

import app.vpn.config.Location2
import kotlinx.coroutines.flow.Flow

/**
 * Keeps the VPN server list and answers the lookups by city, country and name.
 */
interface ConnectionStore {
    fun getAllServers(): Flow<List<Location2.Server>>

    fun getServersByCity(city: Location2.City): Flow<List<Location2.Server>>

    fun getServersByCountry(country: Location2.Country): Flow<List<Location2.Server>>

    fun getServersByName(name: String): Flow<List<Location2.Server>>

    fun getServerCountriesByCode(code: String): Flow<List<Location2.Country>>

    fun getAllServersCities(): Flow<List<Location2.City>>

    fun getServerCitiesByCountry(country: Location2.Country): Flow<List<Location2.City>>

    fun getServerCitiesByName(country: String, name: String): Flow<List<Location2.City>>

    fun updateServers(servers: List<Location2.Server>): Flow<Unit>
}
