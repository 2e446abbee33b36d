package app.vpn.model

/**
 * Domain failure of the VPN layer (repository, service, account). Mirrors the SDK's VpnError,
 * into which VpnErrorMapper turns it; a plain VpnFailure(message) is a failure with no own type.
 */
open class VpnFailure(open val message: String = "") {

    object DoubleHopNotSupported : VpnFailure("DoubleHopNotSupported")
    object SdkSessionsExceeded : VpnFailure("SdkSessionsExceeded")
    object SdkDevicesExceeded : VpnFailure("SdkDevicesExceeded")
    object SdkTrafficExceeded : VpnFailure("SdkTrafficExceeded")
    object SdkServerUnavailable : VpnFailure("SdkServerUnavailable")
    object SdkInternalServerError : VpnFailure("SdkInternalServerError")
    object SdkUserSuspended : VpnFailure("SdkUserSuspended")
    object SdkCodeParseFailure : VpnFailure("SdkCodeParseFailure")
    object SdkCodeParseError : VpnFailure("SdkCodeParseError")
    object SdkInvalidParseCode : VpnFailure("SdkInvalidParseCode")
    object SdkNotInitialised : VpnFailure("SdkNotInitialised")
    object LocationNotFound : VpnFailure("LocationNotFound")
    object CnlBlockedException : VpnFailure("CnlBlockedException")
    object ConnectionTimeoutException : VpnFailure("ConnectionTimeoutException")
    object ConnectionCancelledException : VpnFailure("ConnectionCancelledException")
    object NetworkChangeVpnException : VpnFailure("NetworkChangeVpnException")
    object AuthorizedError : VpnFailure("AuthorizedError")
    object NotLoggedInSdk : VpnFailure("NotLoggedInSdk")
    object NotConfigured : VpnFailure("NotConfigured")
    object WrongStateException : VpnFailure("WrongStateException")
    object NoInternet : VpnFailure("NoInternet")
    object InternetIssue : VpnFailure("InternetIssue")
    object InvalidVpnService : VpnFailure("InvalidVpnService")
    object VpnPermissionDeniedException : VpnFailure("VpnPermissionDeniedException")
    object VpnPermissionNotGrantedException : VpnFailure("VpnPermissionNotGrantedException")
    object VpnPermissionRevokedException : VpnFailure("VpnPermissionRevokedException")
    object VpnProfilePermissionException : VpnFailure("VpnProfilePermissionException")
    object ServersAvailableException : VpnFailure("ServersAvailableException")
    object ServerNotFound : VpnFailure("ServerNotFound")
    object MetadataReportFailed : VpnFailure("MetadataReportFailed")
    object TooManyAttempts : VpnFailure("TooManyAttempts")
    object GetMigrationFailed : VpnFailure("GetMigrationFailed")
    object MigrationRequired : VpnFailure("MigrationRequired")

    /**
     * A server answer that was not a success: serverMessage is the exit reason of the call,
     * errorCode the HTTP status and connectErrorCode the error code the server sent, if any.
     */
    open class ServerError(
        val serverMessage: Int?,
        val errorCode: Int,
        val connectErrorCode: Int?
    ) : VpnFailure("ServerError")

    /** A [ServerError] built from an exit reason, the HTTP status and the server's error code. */
    class ServerError2(exitReason: Int?, statusCode: Int, errorCode: Int? = null) :
        ServerError(exitReason, statusCode, errorCode)

    class GeneralError(override val message: String) : VpnFailure(message)
    class DeviceIdFailed(override val message: String) : VpnFailure(message)
    class FetchIpError(val statusCode: Int) : VpnFailure("FetchIpError")
    class RestrictedLocale(val supportedCountry: String) : VpnFailure("RestrictedLocale")

    class TrackableException(
        val trackableCode: String,
        val cause: Throwable?,
        override val message: String
    ) : VpnFailure(message)

    class TransportError(val kind: Int, override val message: String) : VpnFailure(message)

    class InternalError(
        val kind: String,
        val cause: Throwable?,
        override val message: String
    ) : VpnFailure(message)

    class VpnTransportException(val kind: Int, override val message: String) : VpnFailure(message)

    class CredentialsLoadException(
        val storeKind: String,
        val cause: Throwable?,
        override val message: String
    ) : VpnFailure(message)

    class NetworkException(val cause: Throwable?, override val message: String) : VpnFailure(message)

    /** optionalMessage is the action source reported with the code (login, logout, connect...). */
    class CallFailedException(
        val code: Int,
        val cause: Throwable?,
        override val message: String,
        val optionalMessage: Int
    ) : VpnFailure(message)

    override fun toString(): String = javaClass.simpleName
}
