/*
 * Location hierarchy from country to city to server, where each level embeds its parent;
 * UnknownLocation stands for no known location.
 */
package app.vpn.config

sealed class Location2 {
    object UnknownLocation : Location2()
    data class Country(
        val name: String,
        val code: String
    ) : Location2()

    data class City(
        val name: String,
        val country: Country,
        val latitude: Double,
        val longitude: Double
    ) : Location2()

    /**
     * Protocol support flags are independent booleans, so one server may offer several.
     */
    data class Server(
        val name: String,
        val city: City,
        val ip: String,
        val capacity: Int,
        val supportsWireGuard: Boolean,
        val supportsOpenVpn: Boolean,
        val supportsIKEv2: Boolean,
        val maintenanceSchedule: MaintenanceSchedule?
    ) : Location2()
}
