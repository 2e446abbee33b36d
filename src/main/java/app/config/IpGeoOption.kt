package app.config

/**
 * Whether the IP geolocation goes through the legacy request (with the client id and secret).
 */
sealed class IpGeoOption {
    object Disabled : IpGeoOption()

    class Enabled(private val clientId: String = "", private val clientSecret: String = "") : IpGeoOption() {
        fun config(): Enabled = this

        fun clientId(): String = clientId

        fun clientSecret(): String = clientSecret
    }
}
