package api

/**
 * Constants of the VPN REST API.
 */
object ApiConstants {
    /** Mirror hosts of the API, tried in order when the main host cannot be reached. */
    val API_MIRRORS = arrayOf(
        "https://api-mirror1.service.example/v3/",
        "https://api-mirror2.service.example/v3/"
    )
}
