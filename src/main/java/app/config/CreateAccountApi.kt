package app.config

/**
 * The account-creation host and its endpoint.
 */
data class CreateAccountApi(
    override val host: String,
    override val mirrors: List<String>,
    val createAccountEndpoint: String
) : HostApi(host, mirrors)
