package app.vpn.config

/**
 * Whether exit city mode is enabled.
 */
sealed class ExitCityMode {
    /**
     * Denotes enabled exit city configuration, requesting a city.
     *
     * @property exitCityRequest The requested exit city.
     */
    data class Enabled(val exitCityRequest: ServerSelector.ByCityName): ExitCityMode()

    /**
     * The only alternative to Enabled; it carries no data, so a single shared instance serves
     * every disabled case.
     */
    object Disabled: ExitCityMode()
}
