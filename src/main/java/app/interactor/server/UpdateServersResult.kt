package app.interactor.server

/**
 * Class describing possible results when trying to update servers.
 */
sealed class UpdateServersResult {
    /**
     * Represents the result when update servers request succeeds
     */
    object Success : UpdateServersResult()

    /**
     * Represents the result when update servers request is in progress (not cancelled, not completed)
     */
    object Started : UpdateServersResult()

    /**
     * Represent the result when servers are already updated.
     */
    object AlreadyUpToDate : UpdateServersResult()

    /**
     * Represents the result when no active session exists.
     */
    object NoActiveSession : UpdateServersResult()

    /**
     * Represent the result when API configuration is missing.
     */
    object NoApiConfiguration : UpdateServersResult()

    /**
     * Represent the result when refresh token is missing.
     */
    object NoRefreshToken : UpdateServersResult()

    /**
     * Represent the result when a servers gateway is missing.
     */
    object NoServersGateway : UpdateServersResult()

    /**
     * Represents the result when update servers request is no longer supported.
     */
    object NotSupported : UpdateServersResult()

    /**
     * Represents the result when update servers request is cancelled.
     */
    object Cancelled : UpdateServersResult()

    /**
     * Represents the result when servers could not be updated.
     *
     * @param throwable an optional throwable describing the underlying reason.
     */
    data class UnableToUpdateServersFailure(val throwable: Throwable?) : UpdateServersResult()

    /**
     * Represents the result when update servers request service fails.
     *
     * @param code the response code.
     * @param reason the response content.
     */
    data class UpdateServersServiceFailure(val code: Int, val reason: String?) :
        UpdateServersResult()

    object ServersUpdated : UpdateServersResult()

    object Pending : UpdateServersResult()

    object Retrying : UpdateServersResult()

    data class UnableFailure(val throwable: Throwable?) : UpdateServersResult()

    data class ServiceFailure(val code: Int, val reason: String?) : UpdateServersResult()

    object Unauthorized : UpdateServersResult()

    object Expired : UpdateServersResult()

    object ServerFetchError : UpdateServersResult()

    object ServerApiError : UpdateServersResult()
}
