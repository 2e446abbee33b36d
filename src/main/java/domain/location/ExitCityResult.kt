/*
 * States an ExitCityLocator flow can emit: idle, loading, failed, or success carrying both entry
 * and exit cities.
 */
package domain.location

import app.vpn.config.Location2

sealed class ExitCityResult {
    data class Success(
        val entryCity: Location2.City,
        val exitCity: Location2.City,
    ) : ExitCityResult()

    object ExitCityIdle : ExitCityResult()

    object ExitCityLoading : ExitCityResult()

    object ExitCityFailed : ExitCityResult()
}
