package app.interactor.server

/**
 * Result of attempting to fetch & persist servers.
 */
sealed class UpdateServersResult {
    /**
     * Servers were successfully fetched and persisted to the local store.
     */
    data object ServersUpdated : UpdateServersResult()

    data object Pending : UpdateServersResult()
        /**
         * Emitted when the token refresh reports a retryable result or no refresh needed; servers
         * are not fetched then.
         */
        data object Retrying : UpdateServersResult()
    data object Success : UpdateServersResult()
    /**
     * Also carries any unexpected exception thrown while refreshing or fetching.
     */
    data class UnableFailure(
        val throwable: Throwable
    ) : UpdateServersResult()
    data class ServiceFailure(
        val code: String,
        val reason: String?
    ) : UpdateServersResult()
            data object Unauthorized : UpdateServersResult()
    data object Expired : UpdateServersResult()
    data object Cancelled : UpdateServersResult()
    /**
     * Raised from the server list service's fetch error; ServerApiError mirrors its API error.
     */
    data object ServerFetchError : UpdateServersResult()
    data object ServerApiError : UpdateServersResult()
}
